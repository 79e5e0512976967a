// Stand-in for Notifee's ContextHolder; core.AppContext is this class.
package app.context;

import android.content.Context;

public class AppContext {
    public static Context context;
}

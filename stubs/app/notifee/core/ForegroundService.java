// Stand-in for Notifee's ForegroundService: q is the current notification id, X its hash code.
package app.notifee.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ForegroundService extends Service {
    public static String q;
    public static int X = -1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

// Stand-in for react-native-video's PictureInPictureUtil: applies the params to the current activity.
package pip;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import com.facebook.react.bridge.ReactContext;

public final class PipHelper {
    private PipHelper() {}

    public static void applyParams(Context context, PictureInPictureParams params) {
        Activity activity = context instanceof ReactContext ? ((ReactContext) context).getCurrentActivity() : null;
        if (activity != null) activity.setPictureInPictureParams(params);
    }
}

// Stand-in for Notifee's block-state bundle callback; notifeework.BundleCallback is this class.
package app.executors;

import android.os.Bundle;
import androidx.concurrent.futures.k;

public class BundleCallback {
    public final k completer;
    public final boolean blocked;
    public final int type;

    public BundleCallback(k completer, boolean blocked, int type) {
        this.completer = completer;
        this.blocked = blocked;
        this.type = type;
    }

    /** Hands the channel or group bundle on to Notifee's block-state event, whose completion ends the work. */
    public void onBundle(Bundle bundle) {
        new com.gardalor.WebRTCModule.DispatchAdapter(12, completer).onComplete(null, null);
    }
}

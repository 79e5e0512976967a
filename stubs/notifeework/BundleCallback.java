// Stand-in for Notifee's block-state bundle callback (the same class as app.executors.BundleCallback).
package notifeework;

import android.os.Bundle;
import androidx.concurrent.futures.CallbackToFutureAdapter;

public class BundleCallback extends app.executors.BundleCallback {
    public BundleCallback(CallbackToFutureAdapter.Completer completer, boolean blocked, int type) {
        super(completer, blocked, type);
    }

    public void handle(Bundle bundle) {
        onBundle(bundle);
    }
}

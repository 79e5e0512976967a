// Stand-in for a Guava FutureCallback forwarding to Notifee's trigger result handler.
package callbacks;

import notifeework.TriggerResultHandler;

public class FutureCallbackAdapter {
    public final int kind;
    public final TriggerResultHandler handler;

    public FutureCallbackAdapter(int kind, TriggerResultHandler handler) {
        this.kind = kind;
        this.handler = handler;
    }

    public void onSuccess(Object result) {
        handler.onSuccess(result);
    }

    public void onFailure(Throwable failure) {
        handler.onFailure(failure);
    }
}

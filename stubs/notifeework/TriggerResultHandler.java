// Stand-in for Notifee's scheduled-work result: the worker's completer ends with success, or failure when the work failed.
package notifeework;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import workruntime.WorkFailure;
import workruntime.WorkResults;

public class TriggerResultHandler {
    public final CallbackToFutureAdapter.Completer completer;
    public final Data data;
    public final String id;
    public final int kind;

    public TriggerResultHandler(CallbackToFutureAdapter.Completer completer, Data data, String id, int kind) {
        this.completer = completer;
        this.data = data;
        this.id = id;
        this.kind = kind;
    }

    public void onSuccess(Object result) {
        completer.set(WorkResults.success());
    }

    public void onFailure(Throwable failure) {
        completer.set(new WorkFailure());
    }
}

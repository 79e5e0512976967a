package app.runnables;

import com.renravo.MainActivity;

/**
 * Runs a MainActivity action with a string argument, a call id. Id 0 sends the call's accept
 * request, and any other id its decline request.
 */
public final class MainActivityStringTask implements Runnable {
    public final int taskId;
    public final MainActivity activity;
    public final String value;

    public MainActivityStringTask(MainActivity mainActivity, String str, int taskId) {
        this.taskId = taskId;
        this.activity = mainActivity;
        this.value = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.taskId) {
            case 0:
                mainActivity.postAcceptCallRequest(this.value);
                return;
            default:
                mainActivity.postDeclineCallRequest(this.value);
                return;
        }
    }
}

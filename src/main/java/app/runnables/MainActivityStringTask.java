package app.runnables;

import com.renravo.MainActivity;

/**
 * Runs a MainActivity action with a string argument. Id 0 handles a launch URL, and any other id
 * handles a call action.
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
                MainActivity.handleLaunchUrl(mainActivity, this.value);
                return;
            default:
                MainActivity.handleCallAction(mainActivity, this.value);
                return;
        }
    }
}

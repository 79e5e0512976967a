/*
 * Runs one of four MainActivity actions chosen by taskId: clear the lock-screen flags and send the
 * task back, emit a call redrain, only clear the flags, or, for any other id, apply the navigation
 * bar theme.
 */
package app.runnables;

import com.renravo.MainActivity;

public final class MainActivityTask implements Runnable {
    public final int taskId;
    public final MainActivity activity;

    public MainActivityTask(MainActivity mainActivity, int taskId) {
        this.taskId = taskId;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.taskId) {
            case 0:
                mainActivity.clearLockScreenFlags();
                // Passing true moves the task back whether or not this activity is the task's
                // root.
                mainActivity.moveTaskToBack(true);
                return;
            case 1:
                mainActivity.emitCallRedrain();
                return;
            case 2:
                mainActivity.clearLockScreenFlags();
                return;
            default:
                mainActivity.applyNavigationBarTheme();
                return;
        }
    }
}

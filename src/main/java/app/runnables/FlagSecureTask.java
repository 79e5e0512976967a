/*
 * Defers one of two Activity window updates driven by a single boolean, where the constructor's
 * parameter order picks the action: the (boolean, Activity) form sets taskId 0 for
 * FlagSecureModule.applyFlags, and the (Activity, boolean) form sets 1 for StatusBarModule.a.
 */
package app.runnables;

import android.app.Activity;

import com.facebook.react.modules.statusbar.StatusBarModule;
import com.renravo.FlagSecureModule;

public final class FlagSecureTask implements Runnable {
    public final int taskId;
    public final Activity activity;
    public final boolean enabled;

    public FlagSecureTask(boolean enabled, Activity activity) {
        this.taskId = 0;
        this.enabled = enabled;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.taskId) {
            case 0:
                FlagSecureModule.applyFlags(this.enabled, this.activity);
                return;
            default:
                StatusBarModule.a(this.activity, this.enabled);
                return;
        }
    }

    /**
     * Swapping the argument order changes which action runs, not just how the values are stored.
     */
    public FlagSecureTask(Activity activity, boolean enabled) {
        this.taskId = 1;
        this.activity = activity;
        this.enabled = enabled;
    }
}

// Stand-in for Notifee's executors: the listening executor (scheduler), the main executor and the notification submitter. notifeework.MainExecutor is this class.
package app.executors;

import android.os.Bundle;
import app.concurrent.Scheduler;
import app.notifee.core.model.NotificationModel;
import futures.TaskResult;
import java.util.concurrent.Executor;

public class MainExecutor {
    public static Scheduler scheduler = new Scheduler();
    public static Executor executor = scheduler;
    public static Executor listeningExecutor = scheduler;

    /** Displays the notification; the display is Notifee's own work, none is done here. */
    public static TaskResult submitNotification(NotificationModel model, Bundle triggerBundle) {
        return scheduler.submit(() -> null);
    }
}

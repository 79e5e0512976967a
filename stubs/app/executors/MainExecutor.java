// Stand-in for Notifee's executors: the listening executor (scheduler), the main executor and the notification submitter. notifeework.MainExecutor is this class.
package app.executors;

import android.os.Bundle;
import app.concurrent.Scheduler;
import app.context.AppContext;
import app.notify.NotificationBuilder;
import app.tasks.CallbackHandler;
import app.notifee.core.model.NotificationModel;
import futures.TaskResult;
import java.util.concurrent.Executor;

public class MainExecutor {
    public static Scheduler scheduler = new Scheduler();
    public static Executor executor = scheduler;
    public static Executor listeningExecutor = scheduler;

    /** Displays the notification through the display step, on a builder for its channel. */
    public static TaskResult submitNotification(NotificationModel model, Bundle triggerBundle) {
        return new CallbackHandler(21, model, triggerBundle).apply(new NotificationBuilder(AppContext.context, model.a().getChannelId()));
    }
}

// Stand-in for Notifee's callback executor.
package notifeework;

import java.util.concurrent.Executor;

public class CallbackExecutor {
    public static Executor executor = app.executors.MainExecutor.scheduler;
}

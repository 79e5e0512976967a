// Stand-in for Notifee's executors (the same class as app.executors.MainExecutor).
package notifeework;

public class MainExecutor extends app.executors.MainExecutor {
}

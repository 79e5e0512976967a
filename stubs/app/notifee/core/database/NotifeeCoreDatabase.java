// Stand-in for Notifee's NotifeeCoreDatabase: l is its listening database executor.
package app.notifee.core.database;

import java.util.concurrent.Executor;

public class NotifeeCoreDatabase {
    public static Executor l = new app.concurrent.Scheduler();
}

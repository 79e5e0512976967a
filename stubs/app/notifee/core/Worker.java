// Stand-in for Notifee's Worker: m0 holds its completer, X its WorkerParameters.
package app.notifee.core;

import androidx.work.WorkerParameters;

public class Worker {
    public Object m0;
    public WorkerParameters X;
}

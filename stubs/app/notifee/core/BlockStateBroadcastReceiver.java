// Stand-in for Notifee's BlockStateBroadcastReceiver; a is a shrunk static.
package app.notifee.core;

public class BlockStateBroadcastReceiver {
    public static int a;
}

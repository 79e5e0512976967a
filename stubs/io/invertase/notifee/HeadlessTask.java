// Stand-in for Notifee's HeadlessTask: its generic callback.
package io.invertase.notifee;

public class HeadlessTask {
    public interface GenericCallback {
        void call();
    }
}

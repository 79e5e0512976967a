// Stand-in for a CameraX GL failure callback.
package app.scheduling;

public class SupplierTask {
    public final int kind;

    public SupplierTask(int kind) {
        this.kind = kind;
    }
}

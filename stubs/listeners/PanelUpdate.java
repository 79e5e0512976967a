// Stand-in for a library's posted panel update.
package listeners;

public class PanelUpdate implements Runnable {
    public final PanelState state;
    public final int kind;

    public PanelUpdate(PanelState state, int kind) {
        this.state = state;
        this.kind = kind;
    }

    @Override
    public void run() {
    }
}

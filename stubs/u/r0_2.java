// Stand-in for CameraX's camera2 focus/metering control under its shrunk name (plain): a is the
// camera control, u_3 its current capture-result listener, t_3 the requested external-flash AE
// mode, d whether the camera is active.
package u;

import java.util.ArrayList;
import java.util.List;

public class r0_2 {
  /** The camera control: y removes a capture-result listener, p adds one, C is the session update id. */
  public static class Control {
    public final List<Object> listeners = new ArrayList<>();
    private long sessionUpdateId;

    public void y(Object listener) {
      listeners.remove(listener);
    }

    public long C() {
      return ++sessionUpdateId;
    }

    public void p(Object listener) {
      listeners.add(listener);
    }
  }

  public final Control a = new Control();
  public p0_2 u_3;
  public boolean t_3;
  public boolean d;
}

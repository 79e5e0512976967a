// Stand-in for CameraX's capture-result listener that completes an external-flash AE request,
// under its shrunk name (plain): it keeps its control, session update id and completer.
package u;

public class p0_2 {
  public final r0_2 control;
  public final long sessionUpdateId;
  public final androidx.concurrent.futures.k completer;

  public p0_2(r0_2 control, long sessionUpdateId, androidx.concurrent.futures.k completer) {
    this.control = control;
    this.sessionUpdateId = sessionUpdateId;
    this.completer = completer;
  }
}

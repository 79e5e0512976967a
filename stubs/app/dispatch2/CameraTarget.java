// Stand-in for ExoPlayer's DefaultDrmSessionManager.PreacquiredSessionReference: its manager,
// event dispatcher, released flag and the session acquired.
package app.dispatch2;

import android.os.Looper;
import identifiers.CameraId;
import java.util.HashSet;
import java.util.Set;

public class CameraTarget {
  public Manager manager;
  public Object eventListener;
  public boolean released;
  public Object session;

  // Stand-in for DefaultDrmSessionManager: its prepare count, playback looper and the
  // preacquired references it keeps. No DRM engine runs: a session is a plain handle.
  public static class Manager {
    public int activeCount;
    public Looper looper;
    public final Set<CameraTarget> activeTargets = new HashSet<>();

    public Object acquireSession(Looper looper, Object eventListener, CameraId format, boolean shouldReportAcquisition) {
      return new Object();
    }
  }
}

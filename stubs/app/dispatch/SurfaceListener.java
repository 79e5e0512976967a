// Stand-in for CameraX's surface request listener.
package app.dispatch;

public interface SurfaceListener {
  void notifyState(SurfaceRequestState state);
}

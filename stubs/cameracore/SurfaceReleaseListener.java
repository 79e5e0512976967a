// Stand-in for CameraX PreviewView's surface-released listener.
package cameracore;

public interface SurfaceReleaseListener {
  void onReleased();
}

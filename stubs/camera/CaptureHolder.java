// Stand-in for CameraX's capture-callback adapter: the wrapped callback.
package camera;

public class CaptureHolder {
  public Object callback;
}

// Stand-in for CameraX's capture-callback adapter: the wrapped callback.
package cameraimpl;

public class CaptureCallbackRelay {
  public Object callback;
}

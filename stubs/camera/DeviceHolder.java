// Stand-in for CameraX's device state-callback adapter: the wrapped callback.
package camera;

public class DeviceHolder {
  public Object callback;
}

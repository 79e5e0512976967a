// Stand-in for CameraX's CameraInternal: its camera info and that info's camera-state live data.
package camera;

import androidx.lifecycle.B_2;

public class CameraStateOwner {
  public final Info info = new Info();

  public Info cameraInfo() {
    return info;
  }

  // Stand-in for CameraInfoInternal.
  public static class Info {
    public final B_2 state = new B_2();

    public B_2 cameraState() {
      return state;
    }
  }
}

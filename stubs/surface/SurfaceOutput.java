// Stand-in for CameraX's observable holder: its live-data source.
package surface;

public class SurfaceOutput {
  public Object source;
}

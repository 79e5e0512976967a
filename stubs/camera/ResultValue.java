// Stand-in for CameraX's Observable result: the value.
package camera;

public class ResultValue {
  public Object value;
}

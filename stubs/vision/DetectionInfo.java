// Stand-in for a detection result: format, corner points, name and count.
package vision;

import android.graphics.Point;

public class DetectionInfo {
  public int format;
  public Point[] points;
  public String name;
  public int count;
}

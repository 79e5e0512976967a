// Stand-in for a barcode/face detection result interface.
package detection;

import android.graphics.Point;
import android.graphics.Rect;

public interface DetectionSource {
  int getFormat();

  Point[] getPoints();

  Rect getBoundingRect();
}

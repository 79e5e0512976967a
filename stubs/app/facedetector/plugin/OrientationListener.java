// Stand-in for react-native-vision-camera-face-detector's device orientation listener: keeps the
// holder's orientation at the nearest quarter turn the sensor reports.
package app.facedetector.plugin;

import android.content.Context;
import android.view.OrientationEventListener;
import orientation.OrientationHolder;

public class OrientationListener extends OrientationEventListener {
  private final OrientationHolder holder;

  public OrientationListener(OrientationHolder holder, Context context) {
    super(context);
    this.holder = holder;
  }

  @Override
  public void onOrientationChanged(int orientation) {
    if (orientation == ORIENTATION_UNKNOWN) return;
    holder.deviceOrientation = ((orientation + 45) / 90 % 4) * 90;
  }
}

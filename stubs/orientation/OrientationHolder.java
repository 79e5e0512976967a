// Stand-in for react-native-vision-camera-face-detector's shared orientation state: the device
// orientation listener and the last orientation it reported.
package orientation;

import app.facedetector.plugin.OrientationListener;

public class OrientationHolder {
  public OrientationListener orientationListener;
  public int deviceOrientation;
}

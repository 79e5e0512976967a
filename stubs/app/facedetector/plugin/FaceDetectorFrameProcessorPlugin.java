// Stand-in for react-native-vision-camera-face-detector's frame-processor plugin: made with its
// options and the shared orientation holder; it detects nothing here.
package app.facedetector.plugin;

import com.mrousavy.camera.frameprocessors.FrameProcessorPlugin;
import java.util.Map;
import orientation.OrientationHolder;

public class FaceDetectorFrameProcessorPlugin extends FrameProcessorPlugin {
  public final Map<String, Object> options;
  public final OrientationHolder orientationHolder;

  public FaceDetectorFrameProcessorPlugin(
      Map<String, Object> options, OrientationHolder orientationHolder) {
    this.options = options;
    this.orientationHolder = orientationHolder;
  }
}

// Stand-in for react-native-vision-camera-face-detector's orientation manager module: the module under its name; its methods are not called from this tree.
package com.visioncamerafacedetector;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class VisionCameraFaceDetectorOrientationManager extends ReactContextBaseJavaModule {
  public VisionCameraFaceDetectorOrientationManager(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "VisionCameraFaceDetectorOrientationManager";
  }
}

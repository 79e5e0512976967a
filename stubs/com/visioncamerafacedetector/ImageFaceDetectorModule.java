// Stand-in for react-native-vision-camera-face-detector's ImageFaceDetectorModule: the module under its name; its methods are not called from this tree.
package com.visioncamerafacedetector;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class ImageFaceDetectorModule extends ReactContextBaseJavaModule {
  public ImageFaceDetectorModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "ImageFaceDetector";
  }
}

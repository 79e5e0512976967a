// Stand-in for react-native-vision-camera-face-detector's ImageFaceDetectorModule: the module under its name and its detectFaces success lambda.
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

  /** The detectFaces success lambda. */
  public static void a(promises.ResultPromise promise, Object faces) {}
}

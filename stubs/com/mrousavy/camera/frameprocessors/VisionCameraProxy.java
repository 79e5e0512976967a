// Stand-in for VisionCamera's VisionCameraProxy; a = its set-frame-processor lambda.
package com.mrousavy.camera.frameprocessors;

public class VisionCameraProxy {
  public static void a(VisionCameraProxy proxy, int viewTag, FrameProcessor frameProcessor) {}
}

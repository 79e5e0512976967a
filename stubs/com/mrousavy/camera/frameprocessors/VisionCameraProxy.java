// Stand-in for VisionCamera's VisionCameraProxy: what a plugin initializer gets, with the context;
// a = its set-frame-processor lambda.
package com.mrousavy.camera.frameprocessors;

import com.facebook.react.bridge.ReactApplicationContext;

public class VisionCameraProxy {
  private final ReactApplicationContext context;

  public VisionCameraProxy(ReactApplicationContext context) {
    this.context = context;
  }

  public ReactApplicationContext getContext() {
    return context;
  }

  public static void a(VisionCameraProxy proxy, int viewTag, FrameProcessor frameProcessor) {}
}

// Stand-in for react-native-webrtc's AbstractVideoCaptureController (under the name the module's
// files use): a capture's target size and frame rate, which it reports as its settings. The
// capturer is plain: it keeps the format it was last asked for.
package com.gardalor.WebRTCModule;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

public abstract class ThemedFaceView {
  public final int width;
  public final int height;
  public final int fps;
  public int captureWidth;
  public int captureHeight;

  protected ThemedFaceView(int width, int height, int fps) {
    this.width = width;
    this.height = height;
    this.fps = fps;
    this.captureWidth = width;
    this.captureHeight = height;
  }

  public void changeCaptureFormat(int width, int height, int fps) {
    captureWidth = width;
    captureHeight = height;
  }

  public void applyConstraints(ReadableMap constraints, callbacks.ResultConsumer onFinished) {
    onFinished.accept(
        new UnsupportedOperationException("This video track does not support applyConstraints."));
  }

  public Object getResult() {
    WritableMap settings = Arguments.createMap();
    settings.putInt("height", height);
    settings.putInt("width", width);
    settings.putInt("frameRate", fps);
    return settings;
  }
}

// Stand-in for react-native-webrtc's ScreenCaptureController (under the name the rotation
// listener uses): a screen capture of the display's size, which follows the display as it turns.
package com.gardalor.WebRTCModule;

import android.content.Context;
import android.content.Intent;

public class DisplaySizeHandler extends ThemedFaceView {
  public final Intent mediaProjectionPermissionResultData;
  public final DisplayRotationListener orientationListener;

  public DisplaySizeHandler(Context context, int width, int height, Intent resultData) {
    super(width, height, 30);
    this.mediaProjectionPermissionResultData = resultData;
    this.orientationListener = new DisplayRotationListener(this, context, context);
    if (orientationListener.canDetectOrientation()) {
      orientationListener.enable();
    }
  }
}

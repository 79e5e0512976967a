// Stand-in name for react-native-webrtc's ScreenCaptureController as the screen-share task makes
// it: the same class as DisplaySizeHandler.
package com.gardalor.WebRTCModule;

import android.app.Activity;
import android.content.Intent;

public class ScreenTrackParams extends DisplaySizeHandler {
  public ScreenTrackParams(Activity activity, int width, int height, Intent resultData) {
    super(activity, width, height, resultData);
  }
}

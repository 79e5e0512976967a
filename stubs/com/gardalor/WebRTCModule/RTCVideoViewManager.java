// Stand-in for react-native-webrtc's RTCVideoViewManager: the view manager under its name; no view is made here.
package com.gardalor.WebRTCModule;

import com.facebook.react.uimanager.ViewManager;

public class RTCVideoViewManager extends ViewManager<Object, Object> {
  @Override
  public String getName() {
    return "RTCVideoView";
  }
}

// Stand-in for react-native-webrtc's WebRTCModuleOptions (under the name the module's files use):
// the one options object, made on first use.
package com.gardalor.WebRTCModule;

public class ScreenCaptureHelper {
  public static ScreenCaptureHelper instance;

  public boolean enableMediaProjectionService;
}

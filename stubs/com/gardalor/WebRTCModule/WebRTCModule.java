// Stand-in for react-native-webrtc's WebRTCModule (under the package name the app uses): the
// module under its name, which sends its events to JavaScript.
package com.gardalor.WebRTCModule;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class WebRTCModule extends ReactContextBaseJavaModule {
  public static final String TAG = "WebRTCModule";

  public WebRTCModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "WebRTCModule";
  }

  public void sendEvent(String eventName, WritableMap params) {
    getReactApplicationContext()
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(eventName, params);
  }
}

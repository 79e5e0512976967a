// Stand-in for react-native-webrtc's WebRTCModule (under the package name the app uses): the
// module under its name, which sends its events to JavaScript; its executor lambdas (G, t, s, r)
// and the transceivers accessor (O) as the dispatchers call them. The media engine is not modelled.
package com.gardalor.WebRTCModule;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import org.webrtc.PeerConnection;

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

  public static void G(WebRTCModule module, String trackId, ReadableMap constraints, Promise promise) {}

  public static void t(WebRTCModule module, ReadableMap constraints, Callback success, Callback error) {}

  public static void s(WebRTCModule module, int peerConnectionId, Promise promise) {}

  public static void r(WebRTCModule module, int peerConnectionId, ReadableMap configuration) {}

  public static ReadableArray O(WebRTCModule module, PeerConnection peerConnection) {
    return null;
  }
}

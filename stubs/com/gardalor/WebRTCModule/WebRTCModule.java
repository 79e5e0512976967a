// Stand-in for react-native-webrtc's WebRTCModule (under the package name the app uses): the
// module under its name, which sends its events to JavaScript, with its track factory and media
// request; its executor lambdas (G, t, s, r) and the transceivers accessor (O) as the dispatchers
// call them. The media engine is plain.
package com.gardalor.WebRTCModule;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.util.Locale;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpTransceiver;

public class WebRTCModule extends ReactContextBaseJavaModule {
  public static final String TAG = "WebRTCModule";

  public final PeerConnectionFactory mFactory;
  public final ScreenShareRequest getUserMediaImpl;

  public WebRTCModule(ReactApplicationContext reactContext) {
    super(reactContext);
    PeerConnectionFactory.initialize(
        PeerConnectionFactory.InitializationOptions.builder(reactContext).createInitializationOptions());
    mFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    getUserMediaImpl = new ScreenShareRequest(this, reactContext);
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

  /** mediaStreamTrackApplyConstraints, on the executor. */
  public static void G(WebRTCModule module, String trackId, ReadableMap constraints, Promise promise) {
    module.getUserMediaImpl.applyConstraints(trackId, constraints, promise);
  }

  /** getUserMedia, on the executor: the plain engine has no camera or microphone to open. */
  public static void t(WebRTCModule module, ReadableMap constraints, Callback success, Callback error) {}

  /** peerConnectionGetStats, on the executor: only JavaScript opens peer connections here. */
  public static void s(WebRTCModule module, int peerConnectionId, Promise promise) {
    promise.reject(new Exception("PeerConnection ID not found"));
  }

  /** peerConnectionSetConfiguration, on the executor: only JavaScript opens peer connections here. */
  public static void r(WebRTCModule module, int peerConnectionId, ReadableMap configuration) {}

  /** getTransceiversInfo: each transceiver's id, mid and direction. */
  public static ReadableArray O(WebRTCModule module, PeerConnection peerConnection) {
    WritableArray transceivers = Arguments.createArray();
    for (RtpTransceiver transceiver : peerConnection.getTransceivers()) {
      WritableMap info = Arguments.createMap();
      info.putString("transceiverId", transceiver.getSender().id());
      info.putString("mid", transceiver.getMid());
      info.putString("currentDirection", transceiver.getDirection().name().toLowerCase(Locale.ROOT).replace("_", ""));
      transceivers.pushMap(info);
    }
    return transceivers;
  }
}

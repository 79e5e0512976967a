// Stand-in for react-native-webrtc's WebRTCModule: its executor lambdas (G, t, s, r) and the
// transceivers accessor (O). The media engine is not modelled.
package com.gardalor.WebRTCModule;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import org.webrtc.PeerConnection;

public class WebRTCModule {
  public static void G(WebRTCModule module, String trackId, ReadableMap constraints, Promise promise) {}

  public static void t(WebRTCModule module, ReadableMap constraints, Callback success, Callback error) {}

  public static void s(WebRTCModule module, int peerConnectionId, Promise promise) {}

  public static void r(WebRTCModule module, int peerConnectionId, ReadableMap configuration) {}

  public static ReadableArray O(WebRTCModule module, PeerConnection peerConnection) {
    return null;
  }
}

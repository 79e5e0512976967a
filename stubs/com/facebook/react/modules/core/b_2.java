// Stand-in for react-native-webrtc's PeerConnectionObserver event lambdas (R8 merged them under
// this name; kinds 14-20): on the module's executor, each peer connection event goes to
// JavaScript through the WebRTC module, with the connection's id.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.gardalor.WebRTCModule.PeerConnectionObserver;
import java.util.UUID;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SessionDescription;

public class b_2 implements Runnable {
  private final int kind;
  private final PeerConnectionObserver observer;
  private final Object arg;

  public b_2(int kind, Object observer, Object arg) {
    this.kind = kind;
    this.observer = (PeerConnectionObserver) observer;
    this.arg = arg;
  }

  @Override
  public void run() {
    WritableMap params = Arguments.createMap();
    params.putInt("pcId", observer.peerConnectionId);
    String event;
    switch (kind) {
      case 14:
        params.putString("receiverId", ((RtpReceiver) arg).id());
        event = "peerConnectionOnRemoveTrack";
        break;
      case 15:
        String reactTag = UUID.randomUUID().toString();
        // The bare channel is stored, no observer is registered on it, and the event map carries
        // only peerConnectionId and reactTag; react-native-webrtc wraps the channel, registers an
        // observer and also sends its label, id and other fields.
        observer.dataChannels.put(reactTag, (DataChannel) arg);
        WritableMap dataChannel = Arguments.createMap();
        dataChannel.putInt("peerConnectionId", observer.peerConnectionId);
        dataChannel.putString("reactTag", reactTag);
        params.putMap("dataChannel", dataChannel);
        event = "peerConnectionDidOpenDataChannel";
        break;
      case 16:
        params.putString("iceConnectionState", stateString(arg));
        event = "peerConnectionIceConnectionChanged";
        break;
      case 17:
        params.putString("iceGatheringState", stateString(arg));
        if (arg == PeerConnection.IceGatheringState.COMPLETE) putLocalSdp(params);
        event = "peerConnectionIceGatheringChanged";
        break;
      case 18:
        params.putString("connectionState", stateString(arg));
        event = "peerConnectionStateChanged";
        break;
      case 19:
        IceCandidate candidate = (IceCandidate) arg;
        WritableMap candidateParams = Arguments.createMap();
        candidateParams.putInt("sdpMLineIndex", candidate.sdpMLineIndex);
        candidateParams.putString("sdpMid", candidate.sdpMid);
        candidateParams.putString("candidate", candidate.sdp);
        params.putMap("candidate", candidateParams);
        putLocalSdp(params);
        event = "peerConnectionGotICECandidate";
        break;
      default:
        params.putString("signalingState", stateString(arg));
        event = "peerConnectionSignalingStateChanged";
        break;
    }
    observer.webRTCModule.sendEvent(event, params);
  }

  /** A state as the W3C spells it: HAVE_LOCAL_OFFER is have-local-offer. */
  private static String stateString(Object state) {
    return ((Enum<?>) state).name().toLowerCase().replace('_', '-');
  }

  private void putLocalSdp(WritableMap params) {
    SessionDescription sdp =
        observer.peerConnection == null ? null : observer.peerConnection.getLocalDescription();
    if (sdp == null) return;
    WritableMap sdpMap = Arguments.createMap();
    sdpMap.putString("type", sdp.type.canonicalForm());
    sdpMap.putString("sdp", sdp.description);
    params.putMap("sdp", sdpMap);
  }
}

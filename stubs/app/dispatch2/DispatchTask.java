// Stand-in for the library's merged runnable: kind 14 is EmojiCompat's BackgroundDefaultLoader
// load, which reports that no emoji font provider is on this device and lets the executor go;
// kind 24 is react-native-webrtc's onAddTrack lambda, which keeps the remote streams and receiver
// and tells JavaScript of the track, with the connection's id.
package app.dispatch2;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.gardalor.WebRTCModule.PeerConnectionObserver;
import com.google.android.gms.internal.mlkit_vision_face_bundled.G5_2;
import java.util.concurrent.ThreadPoolExecutor;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.RtpReceiver;

public class DispatchTask implements Runnable {
  public final int kind;
  public final Object target;
  public final Object arg1;
  public final Object arg2;

  public DispatchTask(int kind, Object target, Object arg1, Object arg2) {
    this.kind = kind;
    this.target = target;
    this.arg1 = arg1;
    this.arg2 = arg2;
  }

  @Override
  public void run() {
    if (kind == 14) {
      ((G5_2) arg1).a(new RuntimeException("EmojiCompat font provider not available on this device."));
      ((ThreadPoolExecutor) arg2).shutdown();
    } else if (kind == 24) {
      PeerConnectionObserver observer = (PeerConnectionObserver) target;
      RtpReceiver receiver = (RtpReceiver) arg1;
      for (MediaStream stream : (MediaStream[]) arg2) {
        observer.remoteStreams.put(stream.getId(), stream);
      }
      observer.receivers.put(receiver.id(), receiver);
      MediaStreamTrack track = receiver.track();
      WritableMap trackInfo = Arguments.createMap();
      trackInfo.putString("id", track.id());
      trackInfo.putString("kind", track.kind());
      trackInfo.putBoolean("enabled", track.enabled());
      trackInfo.putBoolean("remote", true);
      WritableMap receiverInfo = Arguments.createMap();
      receiverInfo.putString("id", receiver.id());
      receiverInfo.putMap("track", trackInfo);
      WritableMap params = Arguments.createMap();
      params.putInt("pcId", observer.peerConnectionId);
      params.putMap("receiver", receiverInfo);
      observer.webRTCModule.sendEvent("peerConnectionOnTrack", params);
    }
  }
}

// Stand-in for react-native-webrtc's GetUserMediaImpl (the one class its files name
// PermissionRequest, ScreenShareRequest and Listener): the pending display-media request (its
// promise and the consent intent), the local tracks it makes and the stream it hands them in.
package com.gardalor.WebRTCModule;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import android.content.Intent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.webrtc.MediaStreamTrack;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class ScreenShareRequest {
  public static int requestCode = 12345;

  public final WebRTCModule webRTCModule;
  public final ReactApplicationContext reactContext;
  public final Map<String, LocalTrackInfo> tracks = new HashMap<>();
  public Promise promise;
  public Intent intent;

  public ScreenShareRequest(WebRTCModule webRTCModule, ReactApplicationContext reactContext) {
    this.webRTCModule = webRTCModule;
    this.reactContext = reactContext;
  }

  public VideoTrack createScreenTrack(ScreenTrackParams controller) {
    SurfaceTextureHelper helper = SurfaceTextureHelper.create("ScreenCaptureThread", null);
    VideoSource source = webRTCModule.mFactory.createVideoSource(true);
    String id = UUID.randomUUID().toString();
    VideoTrack track = webRTCModule.mFactory.createVideoTrack(id, source);
    // No capturer is initialized or started here, so the source gets no frames;
    // react-native-webrtc initializes its capturer with the helper and the source's observer and
    // then starts capture.
    tracks.put(id, new LocalTrackInfo(track, source, controller, helper));
    return track;
  }

  public void addTracks(MediaStreamTrack[] streamTracks, ListResultCallback callback) {
    ArrayList<WritableMap> tracksInfo = new ArrayList<>();
    for (MediaStreamTrack track : streamTracks) {
      WritableMap trackInfo = Arguments.createMap();
      trackInfo.putBoolean("enabled", track.enabled());
      trackInfo.putString("id", track.id());
      trackInfo.putString("kind", track.kind());
      trackInfo.putString("readyState", "live");
      trackInfo.putBoolean("remote", false);
      LocalTrackInfo info = tracks.get(track.id());
      if (info != null) {
        trackInfo.putMap("settings", (ReadableMap) info.sourceHandle.getResult());
      }
      tracksInfo.add(trackInfo);
    }
    callback.onResult(UUID.randomUUID().toString(), tracksInfo);
  }

  public void applyConstraints(String trackId, ReadableMap constraints, Promise promise) {
    LocalTrackInfo info = tracks.get(trackId);
    if (info == null) {
      promise.reject(new Exception("Camera track not found!"));
      return;
    }
    info.sourceHandle.applyConstraints(constraints, new PromiseResultCallback(promise, info.sourceHandle));
  }
}

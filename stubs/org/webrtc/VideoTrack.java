// Stand-in for WebRTC's VideoTrack: a video MediaStreamTrack that hands its frames to its sinks.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
  private final List<VideoSink> sinks = new ArrayList<>();

  VideoTrack(String id) {
    super(id, VIDEO_TRACK_KIND);
  }

  public void addSink(VideoSink sink) {
    if (!sinks.contains(sink)) sinks.add(sink);
  }

  public void removeSink(VideoSink sink) {
    sinks.remove(sink);
  }

  void deliver(VideoFrame frame) {
    if (!enabled()) return;
    for (VideoSink sink : new ArrayList<>(sinks)) sink.onFrame(frame);
  }
}

// Stand-in for WebRTC's VideoSource: frames a capturer gives its observer go to the tracks made
// from this source.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoSource extends MediaSource {
  final List<VideoTrack> tracks = new ArrayList<>();

  private final CapturerObserver capturerObserver =
      new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {}

        @Override
        public void onCapturerStopped() {}

        @Override
        public void onFrameCaptured(VideoFrame frame) {
          for (VideoTrack track : new ArrayList<>(tracks)) track.deliver(frame);
        }
      };

  VideoSource() {}

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }
}

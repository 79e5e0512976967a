// Stand-in for WebRTC's AudioSource.
package org.webrtc;

public class AudioSource extends MediaSource {
  AudioSource() {}
}

// Stand-in for WebRTC's VideoCodecInfo: a codec name and its parameters.
package org.webrtc;

import java.util.Map;

public class VideoCodecInfo {
  public final String name;
  public final Map<String, String> params;

  public VideoCodecInfo(String name, Map<String, String> params) {
    this.name = name;
    this.params = params;
  }
}

// Stand-in for WebRTC's SoftwareVideoEncoderFactory: the plain engine has no encoders, so it
// offers no codecs and creates none.
package org.webrtc;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
  @Override
  public VideoEncoder createEncoder(VideoCodecInfo info) {
    return null;
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    return new VideoCodecInfo[0];
  }
}

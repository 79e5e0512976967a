// Stand-in for WebRTC's DefaultVideoDecoderFactory (plain).
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}

// Stand-in for WebRTC's VideoDecoderFactory (type only).
package org.webrtc;

public interface VideoDecoderFactory {}

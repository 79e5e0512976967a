// Stand-in for WebRTC's VideoEncoder (type only: the plain engine encodes nothing).
package org.webrtc;

public interface VideoEncoder {}

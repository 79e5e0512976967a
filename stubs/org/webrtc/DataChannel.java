// Stand-in for WebRTC's DataChannel (type only: the app opens none).
package org.webrtc;

public class DataChannel {
  DataChannel() {}
}

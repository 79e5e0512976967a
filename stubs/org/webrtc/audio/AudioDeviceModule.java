// Stand-in for WebRTC's AudioDeviceModule.
package org.webrtc.audio;

public interface AudioDeviceModule {
  void release();
}

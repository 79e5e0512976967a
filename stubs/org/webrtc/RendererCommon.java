// Stand-in for WebRTC's RendererCommon: the renderer event callback and the scaling types.
package org.webrtc;

public class RendererCommon {
  public interface RendererEvents {
    void onFirstFrameRendered();
  }

  public enum ScalingType {
    SCALE_ASPECT_FIT,
    SCALE_ASPECT_FILL
  }
}

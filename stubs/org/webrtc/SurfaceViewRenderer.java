// Stand-in for WebRTC's SurfaceViewRenderer: a plain View that is a VideoSink. It draws nothing;
// like the real renderer it tells its RendererEvents when the first frame arrives.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SurfaceViewRenderer extends View implements VideoSink {
  private RendererCommon.RendererEvents rendererEvents;
  private boolean firstFrameRendered;

  public SurfaceViewRenderer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    this.rendererEvents = rendererEvents;
    firstFrameRendered = false;
  }

  public void setMirror(boolean mirror) {}

  public void setScalingType(RendererCommon.ScalingType scalingType) {}

  public void setEnableHardwareScaler(boolean enabled) {}

  public void setZOrderMediaOverlay(boolean isMediaOverlay) {}

  public void release() {
    rendererEvents = null;
  }

  @Override
  public void onFrame(VideoFrame frame) {
    RendererCommon.RendererEvents events = rendererEvents;
    if (events != null && !firstFrameRendered) {
      firstFrameRendered = true;
      events.onFirstFrameRendered();
    }
  }
}

/*
 * Bundles a local media track with its media source, its ThemedFaceView handle and its
 * SurfaceTextureHelper, plus a disposed flag.
 */
package com.gardalor.WebRTCModule;

import org.webrtc.MediaSource;
import org.webrtc.MediaStreamTrack;
import org.webrtc.SurfaceTextureHelper;

public final class LocalTrackInfo {

  public final MediaStreamTrack track;

  public final MediaSource mediaSource;

  public final ThemedFaceView sourceHandle;

  public final SurfaceTextureHelper surfaceTextureHelper;

  /**
   * Starts false in the constructor and is the only field that can change after construction.
   */
  public boolean disposed;

  public LocalTrackInfo(
      MediaStreamTrack mediaStreamTrack,
      MediaSource mediaSource,
      ThemedFaceView sourceHandle,
      SurfaceTextureHelper surfaceTextureHelper) {
    this.track = mediaStreamTrack;
    this.mediaSource = mediaSource;
    this.sourceHandle = sourceHandle;
    this.surfaceTextureHelper = surfaceTextureHelper;
    this.disposed = false;
  }
}

// Stand-in for WebRTC's CameraVideoCapturer and its event and switch callbacks.
package org.webrtc;

import android.content.Context;

/**
 * Extends nothing here; WebRTC's extends VideoCapturer, adding changeCaptureFormat and
 * isScreencast.
 */
public interface CameraVideoCapturer {
  interface CameraEventsHandler {
    void onCameraError(String errorDescription);

    void onCameraDisconnected();

    void onCameraFreezed(String errorDescription);

    void onCameraOpening(String cameraName);

    void onFirstFrameAvailable();

    void onCameraClosed();
  }

  interface CameraSwitchHandler {
    void onCameraSwitchDone(boolean isFrontCamera);

    void onCameraSwitchError(String errorDescription);
  }

  void initialize(
      SurfaceTextureHelper surfaceTextureHelper,
      Context applicationContext,
      CapturerObserver capturerObserver);

  void startCapture(int width, int height, int framerate);

  void stopCapture() throws InterruptedException;

  void dispose();

  void switchCamera(CameraSwitchHandler switchEventsHandler);
}

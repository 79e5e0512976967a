// Stand-in for WebRTC's Camera2Enumerator: lists the cameras CameraManager reports and makes
// capturers for them. Callbacks run synchronously on the calling thread.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public class Camera2Enumerator {
  private final CameraManager cameraManager;

  public Camera2Enumerator(Context context) {
    this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
  }

  public String[] getDeviceNames() {
    try {
      return cameraManager.getCameraIdList();
    } catch (Exception e) {
      return new String[0];
    }
  }

  public boolean isFrontFacing(String deviceName) {
    return lensFacing(deviceName) == CameraCharacteristics.LENS_FACING_FRONT;
  }

  public boolean isBackFacing(String deviceName) {
    return lensFacing(deviceName) == CameraCharacteristics.LENS_FACING_BACK;
  }

  private int lensFacing(String deviceName) {
    try {
      Integer facing =
          cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
      return facing == null ? -1 : facing;
    } catch (Exception e) {
      return -1;
    }
  }

  public CameraVideoCapturer createCapturer(
      String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new Capturer(deviceName, eventsHandler);
  }

  /** A camera capturer without a camera device: it opens and closes, and delivers no frames. */
  private final class Capturer implements CameraVideoCapturer {
    private String deviceName;
    private final CameraEventsHandler eventsHandler;
    private CapturerObserver capturerObserver;
    private boolean capturing;

    Capturer(String deviceName, CameraEventsHandler eventsHandler) {
      this.deviceName = deviceName;
      this.eventsHandler = eventsHandler == null ? new NoEvents() : eventsHandler;
    }

    @Override
    public void initialize(
        SurfaceTextureHelper surfaceTextureHelper,
        Context applicationContext,
        CapturerObserver capturerObserver) {
      this.capturerObserver = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
      // Starts even when initialize was never called; WebRTC's camera capturer throws a
      // RuntimeException then.
      if (capturing) return;
      capturing = true;
      eventsHandler.onCameraOpening(deviceName);
      // The observer hears of success at once; in WebRTC it is told only after the camera session
      // opens, on the camera thread.
      if (capturerObserver != null) capturerObserver.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() {
      if (!capturing) return;
      capturing = false;
      if (capturerObserver != null) capturerObserver.onCapturerStopped();
      eventsHandler.onCameraClosed();
    }

    @Override
    public void dispose() {
      stopCapture();
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
      // Switches even while capture is stopped, where WebRTC reports a switch error because the
      // camera is not running.
      String[] names = getDeviceNames();
      if (names.length < 2) {
        if (switchEventsHandler != null) {
          switchEventsHandler.onCameraSwitchError("No camera to switch to.");
        }
        return;
      }
      int index = java.util.Arrays.asList(names).indexOf(deviceName);
      deviceName = names[(index + 1) % names.length];
      if (switchEventsHandler != null) {
        switchEventsHandler.onCameraSwitchDone(isFrontFacing(deviceName));
      }
    }
  }

  private static final class NoEvents implements CameraVideoCapturer.CameraEventsHandler {
    @Override
    public void onCameraError(String errorDescription) {}

    @Override
    public void onCameraDisconnected() {}

    @Override
    public void onCameraFreezed(String errorDescription) {}

    @Override
    public void onCameraOpening(String cameraName) {}

    @Override
    public void onFirstFrameAvailable() {}

    @Override
    public void onCameraClosed() {}
  }
}

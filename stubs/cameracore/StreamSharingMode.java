// Stand-in for CameraX's UseCaseConfigFactory.CaptureType (the same enum as app.camera.StreamSharingMode).
package cameracore;

public enum StreamSharingMode {
  METERING_REPEATING
}

// Stand-in for CameraX's UseCaseConfigFactory.CaptureType (the same enum as app.camera.StreamSharingMode,
// whose constants are its values).
package cameracore;

public interface StreamSharingMode {
  app.camera.StreamSharingMode METERING_REPEATING = app.camera.StreamSharingMode.METERING_REPEATING;
}

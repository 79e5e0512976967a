// Stand-in for CameraX's UseCaseConfigFactory.CaptureType (cameracore.StreamSharingMode is this enum).
package app.camera;

public enum StreamSharingMode implements cameracore.StreamSharingMode {
    STREAM_SHARING,
    METERING_REPEATING
}

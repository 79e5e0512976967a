// Stand-in for CameraX's UseCaseConfigFactory.CaptureType.
package app.camera;

public enum StreamSharingMode {
    STREAM_SHARING
}

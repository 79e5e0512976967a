// Stand-in for ExoPlayer's Format (the same class as identifiers.CameraId).
package app.ids;

public class CameraId extends identifiers.CameraId {
}

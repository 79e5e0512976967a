// Stand-in for ExoPlayer's Format (type only here; app.ids.CameraId is this class).
package identifiers;

public class CameraId {}

// Stand-in for ExoPlayer's Format (type only here).
package identifiers;

public class CameraId {}

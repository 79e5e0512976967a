// Stand-in for a CameraX camera id.
package app.ids;

public class CameraId {
}

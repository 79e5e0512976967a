// Stand-in for CameraX's SurfaceRequest as the preview names it.
package app.dispatch;

public class PreviewSurfaceRequest {}

// Stand-in for CameraX's SurfaceRequest as the preview names it: the same class as SurfaceRequestState.
package app.dispatch;

public class PreviewSurfaceRequest extends SurfaceRequestState {}

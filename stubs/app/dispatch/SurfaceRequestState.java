// Stand-in for CameraX's SurfaceRequest.
package app.dispatch;

public class SurfaceRequestState {}

// Stand-in for CameraX's SessionConfig.
package cameracore;

public class CaptureSessionConfig {}

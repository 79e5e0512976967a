// Stand-in for CameraX's ImageCaptureConfig.
package cameracore;

public class PhotoCaptureConfig {}

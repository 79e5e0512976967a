// Stand-in for CameraX's PreviewConfig.
package cameracore;

public class PreviewOptions {}

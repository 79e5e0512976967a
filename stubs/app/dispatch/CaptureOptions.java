// Stand-in for CameraX's ImageCapture.OutputFileOptions.
package app.dispatch;

public class CaptureOptions {}

// Stand-in for CameraX's ImageCapture.OutputFileResults.
package app.dispatch;

public class SavedResult {}

// Stand-in for CameraX's in-memory capture hand-off: gives the image to the capture callbacks.
package app.tasks;

import app.dispatch.ImageProxy;
import capture.CaptureCallbacks;

public class ImageSaveTask implements Runnable {
  public final CaptureCallbacks callbacks;
  public final ImageProxy image;

  public ImageSaveTask(CaptureCallbacks callbacks, ImageProxy image) {
    this.callbacks = callbacks;
    this.image = image;
  }

  @Override
  public void run() {}
}

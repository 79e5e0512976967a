// Stand-in for CameraX's TakePictureRequest as callback carrier: the app's executor and callback.
package capture;

import android.graphics.Bitmap;
import app.dispatch.ImageCaptureError;
import app.dispatch.SavedResult;
import java.util.concurrent.Executor;

public class CaptureCallbacks {
  public Executor executor;
  public Callback callback;

  // Stand-in for ImageCapture.OnImageSavedCallback.
  public interface Callback {
    void onPostviewBitmapAvailable(Bitmap bitmap);

    void onImageSaved(SavedResult result);

    void onError(ImageCaptureError error);
  }
}

// Stand-in for an image listener; handleBitmap = its bitmap lambda.
package imaging;

import android.graphics.Bitmap;

public class ImageListener {
  public static void handleBitmap(ImageListener listener, Bitmap bitmap) {}
}

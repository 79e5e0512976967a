// Stand-in for an image request: reload, pending flag and uri load. No image is decoded.
package media;

import android.net.Uri;

public class ImageRequest {
  public boolean loadPending;

  public void reload(boolean force) {}

  public void loadUri(Uri uri) {}
}

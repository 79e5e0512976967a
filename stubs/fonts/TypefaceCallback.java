// Stand-in for a font-loading callback.
package fonts;

import android.graphics.Typeface;

public interface TypefaceCallback {
  void onTypefaceLoaded(Typeface typeface);
}

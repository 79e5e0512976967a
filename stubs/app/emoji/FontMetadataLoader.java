// Stand-in for EmojiCompat's FontRequestEmojiCompatConfig loader: the font fetch and its callback.
package app.emoji;

import android.content.Context;
import app.fonts.FontInfo;
import com.google.android.gms.internal.mlkit_vision_face_bundled.G5_2;

public class FontMetadataLoader {
    public final Object lock = new Object();
    public G5_2 callback;
    public Context context;

    /** The provider's font lookup; a device service, so none is found here. */
    public FontInfo fetchFont() throws Exception {
        throw new Exception("fetchFonts failed (no font provider)");
    }

    public void cleanUp() {
    }
}

// Stand-in for EmojiCompat's MetadataRepo.
package app.support;

import android.graphics.Typeface;

/**
 * Builds no emoji lookup tree, unlike MetadataRepo.
 */
public class EmojiMetadata {
    public final Typeface typeface;
    public final Object metadata;

    public EmojiMetadata(Typeface typeface, Object metadata) {
        this.typeface = typeface;
        this.metadata = metadata;
    }
}

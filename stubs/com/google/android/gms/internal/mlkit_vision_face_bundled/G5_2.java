// Stand-in for EmojiCompat's MetadataRepoLoaderCallback under a shrunk name: b on load, a on failure.
package com.google.android.gms.internal.mlkit_vision_face_bundled;

import app.support.EmojiMetadata;

public abstract class G5_2 {
    public abstract void b(EmojiMetadata metadata);

    public abstract void a(Throwable failure);
}

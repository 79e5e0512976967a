// Stand-in for EmojiCompat's MetadataRepo font-metadata reader under a shrunk name. The parser is an engine: no metadata is read here.
package com.google.android.gms.internal.mlkit_vision_face_bundled;

import java.nio.MappedByteBuffer;

public final class I5_2 {
    private I5_2() {}

    public static Object a(MappedByteBuffer buffer) {
        return null;
    }
}

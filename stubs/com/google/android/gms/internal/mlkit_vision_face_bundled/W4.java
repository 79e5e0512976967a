// Stand-in for androidx.core's TraceCompat section-name helper under a shrunk name.
package com.google.android.gms.internal.mlkit_vision_face_bundled;

public final class W4 {
    private W4() {}

    public static String d(String sectionName) {
        return sectionName;
    }
}

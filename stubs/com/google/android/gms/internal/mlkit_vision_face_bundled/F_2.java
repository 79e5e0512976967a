// Stand-in for androidx.tracing's Trace.beginSection under a shrunk name.
package com.google.android.gms.internal.mlkit_vision_face_bundled;

import android.os.Trace;

public final class F_2 {
    private F_2() {}

    public static void b(String sectionName) {
        Trace.beginSection(sectionName);
    }
}

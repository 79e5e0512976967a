// Stand-in for CameraX's CameraXExecutors under a shrunk name: a is the direct executor, d the main-thread one.
package com.google.android.gms.internal.mlkit_vision_face_bundled;

import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.Executor;

public final class n4_2 {
    private n4_2() {}

    public static Executor a() {
        return Runnable::run;
    }

    public static Executor d() {
        return new Handler(Looper.getMainLooper())::post;
    }
}

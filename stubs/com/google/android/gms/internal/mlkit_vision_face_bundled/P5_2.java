// Stand-in for androidx.concurrent's CallbackToFutureAdapter.getFuture under a shrunk name.
package com.google.android.gms.internal.mlkit_vision_face_bundled;

import androidx.concurrent.futures.k;
import androidx.concurrent.futures.l_2;
import androidx.concurrent.futures.n_2;

public final class P5_2 {
    private P5_2() {}

    public static n_2 a(l_2 resolver) {
        n_2 future = new n_2();
        k completer = new k(future);
        try {
            resolver.r(completer);
        } catch (Exception e) {
            completer.c(e);
        }
        return future;
    }
}

// Stand-in for CallbackToFutureAdapter.getFuture under its shrunk name: hands the resolver a
// completer and returns the future that completer completes.
package com.google.android.gms.internal.mlkit_vision_face_bundled;

import androidx.concurrent.futures.k;
import androidx.concurrent.futures.l_2;
import androidx.concurrent.futures.n_2;

public final class P5_2 {
  private P5_2() {}

  public static n_2 a(l_2 resolver) {
    k completer = new k();
    n_2 future = new n_2(completer.future);
    resolver.r(completer);
    return future;
  }
}

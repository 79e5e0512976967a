/*
 * Settles a promise from a completion value: a null exception resolves it with the source's
 * getResult(), and a non-null one rejects it.
 */
package com.gardalor.WebRTCModule;

import com.facebook.react.bridge.Promise;

public final class PromiseResultCallback implements callbacks.ResultConsumer {
  public final Promise promise;
  public final ThemedFaceView source;

  public PromiseResultCallback(Promise promise, ThemedFaceView source) {
    this.promise = promise;
    this.source = source;
  }

  @Override
  public final void accept(Object obj) {
    // The argument must be an Exception or null, or this cast throws.
    Exception exc = (Exception) obj;
    ThemedFaceView source = this.source;
    Promise promise = this.promise;
    if (exc != null) {
      promise.reject(exc);
    } else {
      promise.resolve(source.getResult());
    }
  }
}

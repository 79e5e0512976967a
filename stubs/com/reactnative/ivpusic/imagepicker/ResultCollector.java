// Stand-in for react-native-image-crop-picker's ResultCollector: settles the picker's promise.
package com.reactnative.ivpusic.imagepicker;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

public class ResultCollector {
  private final Promise promise;

  public ResultCollector(Promise promise) {
    this.promise = promise;
  }

  public void success(WritableMap result) {
    // Resolves at once; the library batches multiple picks.
    promise.resolve(result);
  }

  public void failure(String code, Exception e) {
    promise.reject(code, e.getMessage(), e);
  }
}

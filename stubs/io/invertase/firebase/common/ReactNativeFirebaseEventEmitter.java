// Stand-in for React Native Firebase's event emitter; a, c, d = its listener, attach and
// emit lambdas.
package io.invertase.firebase.common;

import com.facebook.react.bridge.ReactContext;
import io.invertase.firebase.interfaces.NativeEvent;

public class ReactNativeFirebaseEventEmitter {
  public static void a(ReactNativeFirebaseEventEmitter emitter, boolean hasListeners) {}

  public static void c(ReactNativeFirebaseEventEmitter emitter, ReactContext context) {}

  public static void d(ReactNativeFirebaseEventEmitter emitter, NativeEvent event) {}
}

// Stand-in for React Native Firebase messaging's module, registered by its package, with the
// task-completion lambda bodies its promises are settled by (one per method; each resolves the
// task's result or rejects its error).
package io.invertase.firebase.messaging;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import tasks.CompletedTask;

public class ReactNativeFirebaseMessagingModule extends ReactContextBaseJavaModule {
  public ReactNativeFirebaseMessagingModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "RNFBMessagingModule";
  }

  private static void settle(Promise promise, CompletedTask task) {
    if (task.isSuccessful()) {
      promise.resolve(task.getResult());
    } else {
      promise.reject(task.getException());
    }
  }

  public static void a(Promise promise, CompletedTask task) { settle(promise, task); }

  public static void b(Promise promise, CompletedTask task) { settle(promise, task); }

  public static void c(Promise promise, CompletedTask task) { settle(promise, task); }

  public static void d(Promise promise, CompletedTask task) { settle(promise, task); }

  public static void f(Promise promise, CompletedTask task) { settle(promise, task); }

  public static void h(Promise promise, CompletedTask task) { settle(promise, task); }

  public static void j(Promise promise, CompletedTask task) { settle(promise, task); }

  public static void l(Promise promise, CompletedTask task) { settle(promise, task); }

  public static void o(Promise promise, CompletedTask task) { settle(promise, task); }

  public static void q(Promise promise, CompletedTask task) { settle(promise, task); }
}

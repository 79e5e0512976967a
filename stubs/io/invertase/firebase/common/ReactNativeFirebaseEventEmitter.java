// Stand-in for React Native Firebase's ReactNativeFirebaseEventEmitter: on the main thread it
// sends each event to JavaScript as "rnfb_<name>" through the React context the app's host
// (ReactApplication.reactHost) currently runs. With no running context the event is dropped.
// a, c, d: its listener, attach and emit lambdas as a dispatcher calls them.
package io.invertase.firebase.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import io.invertase.firebase.app.ReactNativeFirebaseApp;
import io.invertase.firebase.interfaces.NativeEvent;

public class ReactNativeFirebaseEventEmitter {
  private static final ReactNativeFirebaseEventEmitter sharedInstance = new ReactNativeFirebaseEventEmitter();
  private final Handler handler = new Handler(Looper.getMainLooper());

  public static ReactNativeFirebaseEventEmitter getSharedInstance() {
    return sharedInstance;
  }

  public void sendEvent(NativeEvent event) {
    handler.post(() -> {
      ReactContext reactContext = currentReactContext();
      if (reactContext == null || !reactContext.hasActiveReactInstance()) return;
      reactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit("rnfb_" + event.getEventName(), event.getEventBody());
    });
  }

  private static ReactContext currentReactContext() {
    Context context = ReactNativeFirebaseApp.getApplicationContext();
    if (context == null || !(context.getApplicationContext() instanceof ReactApplication)) return null;
    ReactHost host = ((ReactApplication) context.getApplicationContext()).getReactHost();
    return host != null ? host.getCurrentReactContext() : null;
  }

  public static void a(ReactNativeFirebaseEventEmitter emitter, boolean hasListeners) {}

  public static void c(ReactNativeFirebaseEventEmitter emitter, ReactContext context) {}

  public static void d(ReactNativeFirebaseEventEmitter emitter, NativeEvent event) {}
}

// Stand-in for React Native's ReactHostImpl. It does the framework's part that the app relies
// on: one ReactApplicationContext, the native modules of every package in the delegate's list,
// created in order, initialized once and kept by name, and the resumed activity as current.
// No JavaScript runs: a JavaScript call is a plain call on a module kept here.
package com.facebook.react.runtime;

import android.app.Activity;
import android.content.Context;
import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.fabric.ComponentFactory;
import java.util.List;

public class ReactHostImpl implements ReactHost {
  private final Context context;
  private final ReactHostDelegate delegate;
  private ReactApplicationContext reactContext;

  public ReactHostImpl(
      Context context,
      ReactHostDelegate delegate,
      ComponentFactory componentFactory,
      boolean allowPackagerServerAccess,
      boolean useDevSupport) {
    this.context = context;
    this.delegate = delegate;
  }

  @Override
  public ReactContext getCurrentReactContext() {
    return reactContext;
  }

  @Override
  public synchronized void start() {
    if (reactContext != null) return;
    ReactApplicationContext created = new ReactApplicationContext(context);
    try {
      for (ReactPackage reactPackage : delegate.getReactPackages()) {
        for (NativeModule module : modulesOf(reactPackage, created)) {
          if (created.getNativeModule(module.getName()) != null) continue;
          created.registerNativeModule(module);
          module.initialize();
        }
      }
    } catch (Exception e) {
      delegate.handleInstanceException(e);
    }
    reactContext = created;
  }

  private static List<NativeModule> modulesOf(ReactPackage reactPackage, ReactApplicationContext ctx) {
    return reactPackage instanceof BaseReactPackage
        ? ((BaseReactPackage) reactPackage).createModulesByInfo(ctx)
        : reactPackage.createNativeModules(ctx);
  }

  @Override
  public void onHostResume(Activity activity) {
    start();
    reactContext.setCurrentActivity(activity);
  }

  @Override
  public void onHostPause(Activity activity) {
    if (reactContext != null && reactContext.getCurrentActivity() == activity) {
      reactContext.setCurrentActivity(null);
    }
  }

  @Override
  public void onHostDestroy(Activity activity) {
    onHostPause(activity);
  }

  /** Shrunk lambda bodies of the host: its enable callback, tracing-state listener and module lookup. */
  public static void k(ReactHostImpl host, app.react.HostCallback callback, boolean enabled) {}

  public static void u(ReactHostImpl host, ReactHostInspectorTarget target,
      com.facebook.react.devsupport.inspector.TracingState state, boolean enabled) {}

  public static Object r(ReactHostImpl host, String moduleName) {
    return host.reactContext == null ? null : host.reactContext.getNativeModule(moduleName);
  }
}

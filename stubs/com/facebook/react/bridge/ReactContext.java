// Stand-in for React Native's ReactContext: the running app's modules, its current activity
// and the JavaScript modules that native code sends events to.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReactContext extends ContextWrapper {
  private final Map<String, NativeModule> modules = new LinkedHashMap<>();
  private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
      new DeviceEventManagerModule.EventRecorder();
  private WeakReference<Activity> currentActivity = new WeakReference<>(null);
  private boolean active;

  public ReactContext(Context base) {
    super(base);
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.isInstance(emitter) ? jsInterface.cast(emitter) : null;
  }

  public boolean hasActiveReactInstance() {
    return active;
  }

  public Activity getCurrentActivity() {
    return currentActivity.get();
  }

  public NativeModule getNativeModule(String name) {
    return modules.get(name);
  }

  public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
    for (NativeModule module : modules.values()) {
      if (moduleClass.isInstance(module)) return moduleClass.cast(module);
    }
    return null;
  }

  public Map<String, NativeModule> getNativeModules() {
    return modules;
  }

  /** Called by the host: keeps a created module under its name and marks the instance live. */
  public void registerNativeModule(NativeModule module) {
    modules.put(module.getName(), module);
    active = true;
  }

  /** Called by the host as an activity resumes (the activity) or pauses (null). */
  public void setCurrentActivity(Activity activity) {
    currentActivity = new WeakReference<>(activity);
  }
}

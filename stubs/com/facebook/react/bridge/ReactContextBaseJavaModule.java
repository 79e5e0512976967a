// Stand-in for React Native's ReactContextBaseJavaModule: a module bound to its ReactContext.
package com.facebook.react.bridge;

import android.app.Activity;
import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactApplicationContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    this.reactApplicationContext = reactContext;
  }

  /**
   * Returns null when built with a null context, unlike React Native, which throws.
   */
  public final ReactApplicationContext getReactApplicationContext() {
    return reactApplicationContext;
  }

  public Activity getCurrentActivity() {
    return reactApplicationContext.getCurrentActivity();
  }

  public Map<String, Object> getConstants() {
    return null;
  }
}

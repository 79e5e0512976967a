// Stand-in for React Native's ReactHost: the running React instance of the app.
package com.facebook.react;

import android.app.Activity;
import com.facebook.react.bridge.ReactContext;

public interface ReactHost {
  ReactContext getCurrentReactContext();

  /** Creates the React context and its native modules, once. */
  void start();

  void onHostResume(Activity activity);

  void onHostPause(Activity activity);

  void onHostDestroy(Activity activity);
}

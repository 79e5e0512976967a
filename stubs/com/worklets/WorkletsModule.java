// Stand-in for react-native-worklets-core's WorkletsModule: the module under its name; its methods are not called from this tree.
package com.worklets;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class WorkletsModule extends ReactContextBaseJavaModule {
  public WorkletsModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "Worklets";
  }
}

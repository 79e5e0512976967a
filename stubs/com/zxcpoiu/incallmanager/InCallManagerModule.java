// Stand-in for react-native-incall-manager's InCallManagerModule: the module under its name; its methods are not called from this tree.
package com.zxcpoiu.incallmanager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class InCallManagerModule extends ReactContextBaseJavaModule {
  public InCallManagerModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "InCallManager";
  }
}

// Stand-in for react-native-permissions' RNPermissionsModule: the module under its name; its methods are not called from this tree.
package com.zoontek.rnpermissions;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class RNPermissionsModule extends ReactContextBaseJavaModule {
  public RNPermissionsModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "RNPermissions";
  }
}

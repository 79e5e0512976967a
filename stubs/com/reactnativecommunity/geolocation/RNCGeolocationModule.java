// Stand-in for @react-native-community/geolocation's RNCGeolocationModule: the module under its name; its methods are not called from this tree.
package com.reactnativecommunity.geolocation;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class RNCGeolocationModule extends ReactContextBaseJavaModule {
  public RNCGeolocationModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "RNCGeolocation";
  }
}

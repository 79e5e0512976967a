// Stand-in for react-native-sound's SoundModule: the module under its name; its methods are not called from this tree.
package com.zmxv.RNSound;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class SoundModule extends ReactContextBaseJavaModule {
  public SoundModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "RNSound";
  }
}

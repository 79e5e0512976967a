// Stand-in for Notifee's React Native package.
package io.invertase.notifee;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.librarypackage.LibraryPackage;
import java.util.List;

public class NotifeePackage extends LibraryPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return List.of(new NotifeeApiModule(reactContext));
  }
}

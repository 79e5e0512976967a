// Stand-in for React Native Firebase's messaging package.
package io.invertase.firebase.messaging;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.librarypackage.LibraryPackage;
import java.util.List;

public class ReactNativeFirebaseMessagingPackage extends LibraryPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return List.of(new ReactNativeFirebaseMessagingModule(reactContext));
  }
}

// Stand-in for react-native-gesture-handler's package.
package com.swmansion.gesturehandler;

import com.facebook.react.librarypackage.LibraryPackage;

public class RNGestureHandlerPackage extends LibraryPackage {
  public RNGestureHandlerPackage() {
    super("RNGestureHandlerModule");
  }
}

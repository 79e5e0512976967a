// Stand-in for react-native-screens' package.
package com.swmansion.rnscreens;

import com.facebook.react.librarypackage.LibraryPackage;

public class RNScreensPackage extends LibraryPackage {
  public RNScreensPackage() {
    super("RNSModule");
  }
}

// Stand-in for Reanimated's React Native package.
package com.swmansion.reanimated;

import com.facebook.react.librarypackage.LibraryPackage;

public class ReanimatedPackage extends LibraryPackage {
  public ReanimatedPackage() {
    super("ReanimatedModule");
  }
}

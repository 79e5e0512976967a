// Stand-in for react-native-worklets' package.
package com.swmansion.worklets;

import com.facebook.react.librarypackage.LibraryPackage;

public class WorkletsPackage extends LibraryPackage {
  public WorkletsPackage() {
    super("WorkletsModule");
  }
}

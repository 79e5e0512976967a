// Stand-in for react-native-callkeep's package.
package io.wazo.callkeep;

import com.facebook.react.librarypackage.LibraryPackage;

public class RNCallKeepPackage extends LibraryPackage {
  public RNCallKeepPackage() {
    super("RNCallKeep");
  }
}

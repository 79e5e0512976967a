// Stand-in for react-native-keychain's package.
package com.oblador.keychain;

import com.facebook.react.librarypackage.LibraryPackage;

public class KeychainPackage extends LibraryPackage {
  public KeychainPackage() {
    super("RNKeychainManager");
  }
}

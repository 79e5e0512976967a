// Stand-in for react-native-quick-crypto's package (a Nitro object, not a module).
package com.margelo.nitro.quickcrypto;

import com.facebook.react.librarypackage.LibraryPackage;

public class QuickCryptoPackage extends LibraryPackage {
  public QuickCryptoPackage() {
    super();
  }
}

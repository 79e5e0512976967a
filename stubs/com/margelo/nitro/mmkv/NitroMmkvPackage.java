// Stand-in for react-native-mmkv's package (its storage is a Nitro object, not a module).
package com.margelo.nitro.mmkv;

import com.facebook.react.librarypackage.LibraryPackage;

public class NitroMmkvPackage extends LibraryPackage {
  public NitroMmkvPackage() {
    super();
  }
}

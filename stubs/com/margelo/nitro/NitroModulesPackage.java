// Stand-in for Nitro Modules' React Native package.
package com.margelo.nitro;

import com.facebook.react.librarypackage.LibraryPackage;

public class NitroModulesPackage extends LibraryPackage {
  public NitroModulesPackage() {
    super("NitroModules");
  }
}

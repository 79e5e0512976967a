// Stand-in for AsyncStorage's React Native package.
package com.reactnativecommunity.asyncstorage;

import com.facebook.react.librarypackage.LibraryPackage;

public class AsyncStoragePackage extends LibraryPackage {
  public AsyncStoragePackage() {
    super("RNCAsyncStorage");
  }
}

// Stand-in for React Native Firebase's app package.
package io.invertase.firebase.app;

import com.facebook.react.librarypackage.LibraryPackage;

public class ReactNativeFirebaseAppPackage extends LibraryPackage {
  public ReactNativeFirebaseAppPackage() {
    super("RNFBAppModule");
  }
}

// Stand-in for React Native Firebase's messaging package.
package io.invertase.firebase.messaging;

import com.facebook.react.librarypackage.LibraryPackage;

public class ReactNativeFirebaseMessagingPackage extends LibraryPackage {
  public ReactNativeFirebaseMessagingPackage() {
    super("RNFBMessagingModule");
  }
}

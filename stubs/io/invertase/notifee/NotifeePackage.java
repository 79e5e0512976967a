// Stand-in for Notifee's React Native package.
package io.invertase.notifee;

import com.facebook.react.librarypackage.LibraryPackage;

public class NotifeePackage extends LibraryPackage {
  public NotifeePackage() {
    super("NotifeeApiModule");
  }
}

// Stand-in for a React Native package in the app's list whose library is not known (first in the list); it registers no module here.
package a5;

import com.facebook.react.librarypackage.LibraryPackage;

public class a_2 extends LibraryPackage {
  public a_2() {
    super();
  }
}

// Stand-in for a React Native package in the app's list whose library is not known; it registers no module here.
package b8;

import com.facebook.react.librarypackage.LibraryPackage;

public class c_2 extends LibraryPackage {
  public c_2() {
    super();
  }
}

// Stand-in for three React Native packages merged under one class (variants 0..2) whose libraries
// are not known; none registers a module here.
package Z7;

import com.facebook.react.librarypackage.LibraryPackage;

public class j extends LibraryPackage {
  public j(int variant) {
    super();
  }
}

// Stand-in for VisionCamera's React Native package.
package com.mrousavy.camera.react;

import com.facebook.react.librarypackage.LibraryPackage;

public class CameraPackage extends LibraryPackage {
  public CameraPackage() {
    super("CameraView");
  }
}

// Stand-in for react-native-linear-gradient's LinearGradientManager: the view manager under its name; no view is made here.
package com.BV.LinearGradient;

import com.facebook.react.uimanager.ViewManager;

public class LinearGradientManager extends ViewManager<Object, Object> {
  @Override
  public String getName() {
    return "BVLinearGradient";
  }
}

// Stand-in for React Native's LayoutShadowNode: a layout node with its themed context and the
// measure function Yoga asks for its size.
package com.facebook.react.uimanager;

import E5.i_2;

public class LayoutShadowNode {
  private ThemedReactContext themedContext;
  private i_2 measureFunction;

  public ThemedReactContext getThemedContext() {
    return themedContext;
  }

  public void setThemedContext(ThemedReactContext themedContext) {
    this.themedContext = themedContext;
  }

  public void setMeasureFunction(i_2 measureFunction) {
    this.measureFunction = measureFunction;
  }

  public i_2 getMeasureFunction() {
    return measureFunction;
  }
}

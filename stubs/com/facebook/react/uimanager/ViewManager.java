// Stand-in for React Native's ViewManager: makes the native views of one JavaScript component.
package com.facebook.react.uimanager;

public abstract class ViewManager<T, C> {
  public abstract String getName();
}

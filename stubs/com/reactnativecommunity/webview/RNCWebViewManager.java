// Stand-in for react-native-webview's RNCWebViewManager: the view manager under its name; no view is made here.
package com.reactnativecommunity.webview;

import com.facebook.react.uimanager.ViewManager;

public class RNCWebViewManager extends ViewManager<Object, Object> {
  @Override
  public String getName() {
    return "RNCWebView";
  }
}

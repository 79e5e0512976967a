// Stand-in for React Native's ImageStoreManager; a = its getBase64ForTag lambda.
package com.facebook.react.modules.camera;

import com.facebook.react.bridge.Callback;

public class ImageStoreManager {
  public static void a(ImageStoreManager manager, String uri, Callback success, Callback error) {}
}

// Stand-in for React Native's JSBundleLoader: names the JavaScript bundle. No JS engine runs here.
package com.facebook.react.bridge;

import android.content.Context;

public class JSBundleLoader {
  private final String sourceUrl;

  private JSBundleLoader(String sourceUrl) {
    this.sourceUrl = sourceUrl;
  }

  public static JSBundleLoader createAssetLoader(
      Context context, String assetUrl, boolean loadSynchronously) {
    return new JSBundleLoader(assetUrl);
  }

  public String getSourceUrl() {
    return sourceUrl;
  }
}

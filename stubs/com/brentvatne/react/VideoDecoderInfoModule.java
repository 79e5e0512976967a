// Stand-in for react-native-video's VideoDecoderInfoModule: the module under its name; its methods are not called from this tree.
package com.brentvatne.react;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class VideoDecoderInfoModule extends ReactContextBaseJavaModule {
  public VideoDecoderInfoModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "VideoDecoderInfoModule";
  }
}

// Stand-in for react-native-video's VideoManagerModule: the module under its name; h = its per-view lambda.
package com.brentvatne.react;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import kotlin.jvm.functions.Function1;

public class VideoManagerModule extends ReactContextBaseJavaModule {
  public VideoManagerModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "VideoManager";
  }

  public static void h(VideoManagerModule module, int reactTag, Function1 action) {}
}

// Stand-in for react-native-video's VideoManagerModule; h = its per-view lambda.
package com.brentvatne.react;

import kotlin.jvm.functions.Function1;

public class VideoManagerModule {
  public static void h(VideoManagerModule module, int reactTag, Function1 action) {}
}

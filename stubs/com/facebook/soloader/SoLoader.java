// Stand-in for Facebook's SoLoader. No native libraries are loaded here; init only records it ran.
package com.facebook.soloader;

import android.content.Context;
import java.io.IOException;

public final class SoLoader {
  private static boolean initialized;

  private SoLoader() {}

  public static void init(Context context, ExternalSoMapping mapping) throws IOException {
    initialized = true;
  }

  public static boolean isInitialized() {
    return initialized;
  }
}

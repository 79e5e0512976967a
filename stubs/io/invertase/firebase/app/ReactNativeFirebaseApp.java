// Stand-in for React Native Firebase's ReactNativeFirebaseApp: the application context, set at
// start by the init provider.
package io.invertase.firebase.app;

import android.content.Context;

public final class ReactNativeFirebaseApp {
  private static Context applicationContext;

  private ReactNativeFirebaseApp() {}

  public static Context getApplicationContext() {
    return applicationContext;
  }

  public static void setApplicationContext(Context context) {
    applicationContext = context;
  }
}

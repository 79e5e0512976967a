// Stand-in for React Native's StatusBarModule: `a` is its setHidden UI-thread work, which hides
// or shows the status bar of the activity's window.
package com.facebook.react.modules.statusbar;

import android.app.Activity;
import android.view.WindowManager;

public final class StatusBarModule {
  private StatusBarModule() {}

  public static void a(Activity activity, boolean hidden) {
    if (hidden) {
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    } else {
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
  }
}

// Stand-in for androidx.core's ViewCompat (an AAR): window insets through the platform View.
package androidx.core.view;

import android.view.View;
import android.view.WindowInsets;

public final class ViewCompat {
  private ViewCompat() {}

  public static void setOnApplyWindowInsetsListener(View view, OnApplyWindowInsetsListener listener) {
    view.setOnApplyWindowInsetsListener(
        listener == null
            ? null
            : (v, insets) ->
                listener
                    .onApplyWindowInsets(v, WindowInsetsCompat.toWindowInsetsCompat(insets))
                    .toWindowInsets());
  }

  public static WindowInsetsCompat getRootWindowInsets(View view) {
    // Calls the platform method on every API level, unlike ViewCompat, which returns null below
    // API 23.
    WindowInsets insets = view.getRootWindowInsets();
    return insets == null ? null : WindowInsetsCompat.toWindowInsetsCompat(insets);
  }
}

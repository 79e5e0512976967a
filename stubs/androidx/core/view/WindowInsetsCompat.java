// Stand-in for androidx.core's WindowInsetsCompat (an AAR): reads the platform WindowInsets.
package androidx.core.view;

import android.view.WindowInsets;
import androidx.core.graphics.Insets;

public final class WindowInsetsCompat {
  private final WindowInsets insets;

  private WindowInsetsCompat(WindowInsets insets) {
    this.insets = insets;
  }

  public static WindowInsetsCompat toWindowInsetsCompat(WindowInsets insets) {
    // A null insets is kept here, unlike androidx, which throws NullPointerException at once; the
    // getters then fail.
    return new WindowInsetsCompat(insets);
  }

  public WindowInsets toWindowInsets() {
    return insets;
  }

  public Insets getInsets(int typeMask) {
    return Insets.toCompatInsets(insets.getInsets(typeMask));
  }

  public Insets getInsetsIgnoringVisibility(int typeMask) {
    return Insets.toCompatInsets(insets.getInsetsIgnoringVisibility(typeMask));
  }

  public boolean isVisible(int typeMask) {
    return insets.isVisible(typeMask);
  }

  public static final class Type {
    private Type() {}

    public static int ime() {
      return WindowInsets.Type.ime();
    }

    public static int navigationBars() {
      return WindowInsets.Type.navigationBars();
    }
  }
}

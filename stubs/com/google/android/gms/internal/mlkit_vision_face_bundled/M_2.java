// Stand-in for Yoga's YogaMeasureOutput.make (under the name the shadow node uses): a width and
// a height packed into one long, width in the high half.
package com.google.android.gms.internal.mlkit_vision_face_bundled;

public final class M_2 {
  private M_2() {}

  public static long a(int width, int height) {
    return ((long) Float.floatToRawIntBits(width)) << 32 | Float.floatToRawIntBits(height);
  }
}

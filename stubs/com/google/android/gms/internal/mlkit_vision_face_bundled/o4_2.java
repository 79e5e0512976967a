// Stand-in for CameraX's Preconditions (checkArgument, checkState) under its shrunk name.
package com.google.android.gms.internal.mlkit_vision_face_bundled;

public final class o4_2 {
  private o4_2() {}

  public static void b(boolean expression, Object message) {
    if (!expression) throw new IllegalArgumentException(String.valueOf(message));
  }

  public static void f(boolean expression, Object message) {
    if (!expression) throw new IllegalStateException(String.valueOf(message));
  }
}

// Stand-in for CameraX's Threads.checkMainThread under its shrunk name: nothing to check here.
package com.google.android.gms.internal.mlkit_vision_face_bundled;

public final class m4_2 {
  private m4_2() {}

  public static void a() {}
}

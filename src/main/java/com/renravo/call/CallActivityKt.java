/*
 * Package-level constants: a font scale of 1 and an 1800 ms proximity-near debounce.
 */
package com.renravo.call;

public final class CallActivityKt {

  static final float FIXED_FONT_SCALE = 1f;

  static final long PROXIMITY_NEAR_DEBOUNCE_MS = 1800;
}

/*
 * Callback that receives a string together with an untyped list.
 */
package com.gardalor.WebRTCModule;

import java.util.ArrayList;

public interface ListResultCallback {
  void onResult(String str, ArrayList arrayList);
}

// Stand-in for @react-native-community/datetimepicker's MaterialTimePickerModule; a = its open lambda.
// No picker is drawn here.
package com.reactcommunity.rndatetimepicker;

import androidx.fragment.app.l0_2;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;

public class MaterialTimePickerModule {
  public static void a(ReadableMap options, Promise promise, l0_2 fragmentManager, MaterialTimePickerModule module) {}
}

// Stand-in for @react-native-community/datetimepicker's DatePickerModule; a = its open lambda.
// No picker is drawn here.
package com.reactcommunity.rndatetimepicker;

import androidx.fragment.app.l0_2;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;

public class DatePickerModule {
  public static void a(DatePickerModule module, l0_2 fragmentManager, ReadableMap options, Promise promise) {}
}

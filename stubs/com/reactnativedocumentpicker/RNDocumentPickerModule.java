// Stand-in for react-native-document-picker's RNDocumentPickerModule: the module under its name; its methods are not called from this tree.
package com.reactnativedocumentpicker;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class RNDocumentPickerModule extends ReactContextBaseJavaModule {
  public RNDocumentPickerModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "RNDocumentPicker";
  }
}

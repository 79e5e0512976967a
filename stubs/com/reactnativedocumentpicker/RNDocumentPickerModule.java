// Stand-in for react-native-document-picker's RNDocumentPickerModule: the module under its name,
// its pending promise and how a picker result settles it (the picked documents' or directory's
// uris; the files are not copied or read here).
package com.reactnativedocumentpicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import java.util.ArrayList;
import java.util.List;

public class RNDocumentPickerModule extends ReactContextBaseJavaModule {
  public Promise promise;

  public RNDocumentPickerModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "RNDocumentPicker";
  }

  /** The pending promise. */
  public static Promise a(RNDocumentPickerModule module) {
    return module.promise;
  }

  /** The directory picker's result. */
  public static void b(RNDocumentPickerModule module, int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK) {
      module.sendError("UNKNOWN_ACTIVITY_RESULT", "Unknown activity result: " + resultCode);
      return;
    }
    Uri uri = data == null ? null : data.getData();
    if (uri == null) {
      module.sendError("INVALID_DATA_RETURNED", "Invalid data returned by intent");
      return;
    }
    WritableMap map = Arguments.createMap();
    map.putString("uri", uri.toString());
    module.settle().resolve(map);
  }

  /** The user cancelled. */
  public static void c(RNDocumentPickerModule module) {
    module.sendError("DOCUMENT_PICKER_CANCELED", "User canceled directory picker");
  }

  /** The document picker's result: one map per picked document. */
  public void onShowActivityResult(int resultCode, Intent data, Promise promise) {
    // A cancel lands here too, where the library rejects with DOCUMENT_PICKER_CANCELED.
    if (resultCode != Activity.RESULT_OK) {
      sendError("UNKNOWN_ACTIVITY_RESULT", "Unknown activity result: " + resultCode);
      return;
    }
    // No picked uri resolves an empty list; the library rejects with INVALID_DATA_RETURNED.
    List<WritableMap> documents = new ArrayList<>();
    if (data != null && data.getClipData() != null) {
      for (int i = 0; i < data.getClipData().getItemCount(); i++) {
        documents.add(document(data.getClipData().getItemAt(i).getUri()));
      }
    } else if (data != null && data.getData() != null) {
      documents.add(document(data.getData()));
    }
    this.promise = null;
    promise.resolve(documents);
  }

  /**
   * Only the uri is set; the library also reports name, type and size.
   */
  private static WritableMap document(Uri uri) {
    WritableMap map = Arguments.createMap();
    map.putString("uri", uri.toString());
    return map;
  }

  private Promise settle() {
    Promise pending = promise;
    promise = null;
    return pending;
  }

  private void sendError(String code, String message) {
    Promise pending = settle();
    if (pending != null) pending.reject(code, message);
  }
}

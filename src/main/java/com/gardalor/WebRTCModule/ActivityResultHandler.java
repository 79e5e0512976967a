package com.gardalor.WebRTCModule;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.reactnativedocumentpicker.RNDocumentPickerModule;

/**
 * One listener serves two owners. Type 0 expects a ScreenShareRequest as target and any other type
 * an RNDocumentPickerModule, so a mismatched target fails the cast.
 */
public final class ActivityResultHandler extends BaseActivityEventListener {
  public final int type;
  public final Object target;

  public ActivityResultHandler(int type, Object target) {
    this.type = type;
    this.target = target;
  }

  @Override
  public final void onActivityResult(
      Activity activity, int requestCode, int resultCode, Intent data) {
    switch (this.type) {
      case 0:
        ScreenShareRequest request = (ScreenShareRequest) this.target;
        super.onActivityResult(activity, requestCode, resultCode, data);
        if (requestCode != ScreenShareRequest.requestCode) {
          return;
        }
        // A result other than RESULT_OK rejects the promise and then clears it.
        if (resultCode != Activity.RESULT_OK) {
          request.promise.reject("DOMException", "NotAllowedError");
          request.promise = null;
          return;
        } else {
          request.intent = data;
          // The granted result data is stored first, so the queued task can read it.
          TaskRunner.run(new DispatchRunnable(this, activity));
          return;
        }
      default:
        RNDocumentPickerModule module = (RNDocumentPickerModule) this.target;
        // 41 and 42 are the document picker's own request codes.
        if (requestCode != 41 && requestCode != 42) {
          return;
        }
        Promise promise = RNDocumentPickerModule.a(module);
        if (promise == null) {
          Log.e("RNDocumentPicker", "promise was null in onActivityResult");
          return;
        }
        // Cancelling takes its own path before the request code is checked.
        if (resultCode == Activity.RESULT_CANCELED) {
          RNDocumentPickerModule.c(module);
          return;
        } else if (requestCode == 41) {
          module.onShowActivityResult(resultCode, data, promise);
          return;
        } else {
          RNDocumentPickerModule.b(module, resultCode, data);
          return;
        }
    }
  }
}

// Stand-in for @react-native-community/geolocation's GeolocationModule: the lambda bodies its
// callbacks run (taking the callback's argument array as it is), and the observing it starts.
// The location engine is plain: observing keeps its options and reports no position.
package com.reactnativecommunity.geolocation;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.permissions.PermissionsModule;

public class GeolocationModule {
  public ReadableMap observingOptions;

  public void startObserving(ReadableMap options) {
    observingOptions = options;
  }

  /** Permission checked: a held permission succeeds; asking for a missing one is Android's dialog. */
  public static void a(
      PermissionsModule permissionsModule, Callback success, Callback error, Object[] args) {
    if ((Boolean) args[0]) {
      success.invoke();
    }
  }

  /** Permission granted for startObserving: observing starts with the options. */
  public static void b(GeolocationModule module, ReadableMap options, Object[] args) {
    module.startObserving(options);
  }

  /** Permissions requested: coarse location granted succeeds, otherwise a PERMISSION_DENIED error. */
  public static void c(Callback success, Callback error, Object[] args) {
    ReadableMap results = (ReadableMap) args[0];
    if ("granted".equals(results.getString("android.permission.ACCESS_COARSE_LOCATION"))) {
      success.invoke();
    } else {
      WritableMap positionError = new WritableNativeMap();
      positionError.putInt("code", 1);
      positionError.putString("message", "Location permission was not granted.");
      error.invoke(positionError);
    }
  }
}

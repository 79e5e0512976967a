// Stand-in for Notifee's NotifeeApiModule, the module its package registers, with the
// method-call-result lambda bodies its promises are settled by (one per method; each rejects the
// error or resolves the result).
package io.invertase.notifee;

import android.os.Bundle;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import java.util.List;

public class NotifeeApiModule extends ReactContextBaseJavaModule {
  public NotifeeApiModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "NotifeeApiModule";
  }

  private static void settle(Promise promise, Exception e, Object result) {
    if (e != null) {
      promise.reject(e);
    } else {
      promise.resolve(result);
    }
  }

  public static void A(Promise promise, Exception e, Bundle result) { settle(promise, e, result); }

  public static void B(Promise promise, Exception e, Void result) { settle(promise, e, result); }

  public static void C(Promise promise, Exception e, Void result) { settle(promise, e, result); }

  public static void D(Promise promise, Exception e, Void result) { settle(promise, e, result); }

  public static void F(Promise promise, Exception e, List result) { settle(promise, e, result); }

  public static void G(Promise promise, Exception e, Boolean result) { settle(promise, e, result); }

  public static void a(Promise promise, Exception e, Void result) { settle(promise, e, result); }

  public static void c(Promise promise, Exception e, Void result) { settle(promise, e, result); }

  public static void e(Promise promise, Exception e, List result) { settle(promise, e, result); }

  public static void h(Promise promise, Exception e, Void result) { settle(promise, e, result); }

  public static void o(Promise promise, Exception e, Boolean result) { settle(promise, e, result); }

  public static void p(Promise promise, Exception e, Bundle result) { settle(promise, e, result); }

  public static void q(Promise promise, Exception e, Void result) { settle(promise, e, result); }

  public static void r(Promise promise, Exception e, Void result) { settle(promise, e, result); }

  public static void u(Promise promise, Exception e, Bundle result) { settle(promise, e, result); }

  public static void x(Promise promise, Exception e, List result) { settle(promise, e, result); }

  public static void y(Promise promise, Exception e, Void result) { settle(promise, e, result); }
}

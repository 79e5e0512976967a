/*
 * One class serves three callback interfaces, and the type chosen at construction decides which
 * static handler receives the promise. Task completions send types 3 to 11 to separate
 * ReactNativeFirebaseMessagingModule methods. Stats reports resolve the promise directly, and
 * notifee results send types 13 to 28 to NotifeeApiModule methods. Types with no case of their own
 * fall to each switch's default.
 */
package com.gardalor.WebRTCModule;

import android.os.Bundle;

import app.notifee.core.interfaces.MethodCallResult;

import com.facebook.react.bridge.Promise;
import com.google.android.gms.internal.mlkit_vision_face_bundled.I6_2;

import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingModule;
import io.invertase.notifee.NotifeeApiModule;

import java.util.List;

import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

public final class PromiseStatsCallback
    implements RTCStatsCollectorCallback, tasks.CompleteListener, MethodCallResult {
  /**
   * Fixed at construction, it selects the branch in whichever callback method fires.
   */
  public final int type;
  public final Promise promise;

  public PromiseStatsCallback(int type, Promise promise) {
    this.type = type;
    this.promise = promise;
  }

  @Override
  public void onComplete(tasks.CompletedTask task) {
    // Any type outside 3 to 11, such as 0 or 12, takes the default and reaches j. For example,
    // type 7 reaches q.
    switch (this.type) {
      case 3:
        ReactNativeFirebaseMessagingModule.d(this.promise, task);
        break;
      case 4:
        ReactNativeFirebaseMessagingModule.b(this.promise, task);
        break;
      case 5:
        ReactNativeFirebaseMessagingModule.o(this.promise, task);
        break;
      case 6:
        ReactNativeFirebaseMessagingModule.f(this.promise, task);
        break;
      case 7:
        ReactNativeFirebaseMessagingModule.q(this.promise, task);
        break;
      case 8:
        ReactNativeFirebaseMessagingModule.a(this.promise, task);
        break;
      case 9:
        ReactNativeFirebaseMessagingModule.l(this.promise, task);
        break;
      case 10:
        ReactNativeFirebaseMessagingModule.h(this.promise, task);
        break;
      case 11:
        ReactNativeFirebaseMessagingModule.c(this.promise, task);
        break;
      default:
        ReactNativeFirebaseMessagingModule.j(this.promise, task);
        break;
    }
  }

  @Override
  public void onStatsDelivered(RTCStatsReport report) {
    // Both branches are identical, so every type resolves with I6_2.b applied to the report.
    switch (this.type) {
      case 0:
      case 1:
        this.promise.resolve(I6_2.b(report));
        break;
      default:
        this.promise.resolve(I6_2.b(report));
        break;
    }
  }

  @Override
  public void onComplete(Exception exc, Object obj) {
    // obj is cast to the type each handler takes. A cast to Void succeeds only for null, since
    // Void has no instances.
    switch (this.type) {
      case 13:
        NotifeeApiModule.B(this.promise, exc, (Void) obj);
        break;
      case 14:
        NotifeeApiModule.c(this.promise, exc, (Void) obj);
        break;
      case 15:
        NotifeeApiModule.D(this.promise, exc, (Void) obj);
        break;
      case 16:
        NotifeeApiModule.p(this.promise, exc, (Bundle) obj);
        break;
      case 17:
        NotifeeApiModule.F(this.promise, exc, (List) obj);
        break;
      case 18:
        NotifeeApiModule.C(this.promise, exc, (Void) obj);
        break;
      case 19:
        NotifeeApiModule.r(this.promise, exc, (Void) obj);
        break;
      case 20:
        NotifeeApiModule.h(this.promise, exc, (Void) obj);
        break;
      case 21:
        NotifeeApiModule.y(this.promise, exc, (Void) obj);
        break;
      case 22:
        NotifeeApiModule.e(this.promise, exc, (List) obj);
        break;
      case 23:
        NotifeeApiModule.x(this.promise, exc, (List) obj);
        break;
      case 24:
        NotifeeApiModule.q(this.promise, exc, (Void) obj);
        break;
      case 25:
        NotifeeApiModule.G(this.promise, exc, (Boolean) obj);
        break;
      case 26:
        NotifeeApiModule.a(this.promise, exc, (Void) obj);
        break;
      case 27:
        NotifeeApiModule.o(this.promise, exc, (Boolean) obj);
        break;
      case 28:
        NotifeeApiModule.u(this.promise, exc, (Bundle) obj);
        break;
      // The default also serves types below 13 and above 28. It casts obj to Bundle, which throws
      // ClassCastException for any value that is neither a Bundle nor null.
      default:
        NotifeeApiModule.A(this.promise, exc, (Bundle) obj);
        break;
    }
  }
}

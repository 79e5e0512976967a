// Stand-in for React Native Firebase's messaging serializer: the four events the app forwards,
// with React Native Firebase's event names and bodies.
package io.invertase.firebase.messaging;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import io.invertase.firebase.common.ReactNativeFirebaseEvent;

public final class ReactNativeFirebaseMessagingSerializer {
  private ReactNativeFirebaseMessagingSerializer() {}

  public static ReactNativeFirebaseEvent messagesDeletedToEvent() {
    return new ReactNativeFirebaseEvent("messaging_message_deleted", Arguments.createMap());
  }

  public static ReactNativeFirebaseEvent messageSentToEvent(String messageId) {
    WritableMap body = Arguments.createMap();
    body.putString("messageId", messageId);
    return new ReactNativeFirebaseEvent("messaging_message_sent", body);
  }

  public static ReactNativeFirebaseEvent newTokenToTokenEvent(String token) {
    WritableMap body = Arguments.createMap();
    body.putString("token", token);
    return new ReactNativeFirebaseEvent("messaging_token_refresh", body);
  }

  public static ReactNativeFirebaseEvent messageSendErrorToEvent(String messageId, Exception sendError) {
    WritableMap error = Arguments.createMap();
    error.putString("code", "unknown");
    error.putString("message", sendError.getMessage());
    WritableMap body = Arguments.createMap();
    body.putString("messageId", messageId);
    body.putMap("error", error);
    return new ReactNativeFirebaseEvent("messaging_message_send_error", body);
  }
}

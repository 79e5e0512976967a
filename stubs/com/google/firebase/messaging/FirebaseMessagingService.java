// Stand-in for Firebase's FirebaseMessagingService. Like the real client it handles the intents
// delivered to it: a message (message_type "gcm" or none) becomes a RemoteMessage for
// onMessageReceived; "deleted_messages", "send_event" and "send_error" call onDeletedMessages,
// onMessageSent and onSendError; the NEW_TOKEN action calls onNewToken. Each delivery is handled
// on the thread that starts the service, then the service stops itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
  public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

  public void onMessageReceived(RemoteMessage message) {}

  public void onDeletedMessages() {}

  public void onMessageSent(String msgId) {}

  public void onSendError(String msgId, Exception exception) {}

  public void onNewToken(String token) {}

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) handleIntent(intent);
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  private void handleIntent(Intent intent) {
    if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
      onNewToken(intent.getStringExtra("token"));
      return;
    }
    Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
    String messageType = intent.getStringExtra("message_type");
    String messageId = intent.getStringExtra("google.message_id");
    if (messageType == null || messageType.equals("gcm")) {
      onMessageReceived(new RemoteMessage(extras));
    } else if (messageType.equals("deleted_messages")) {
      onDeletedMessages();
    } else if (messageType.equals("send_event")) {
      onMessageSent(messageId);
    } else if (messageType.equals("send_error")) {
      onSendError(messageId, new Exception(intent.getStringExtra("error")));
    }
  }
}

// Stand-in for Firebase's RemoteMessage: a push's data (the delivered extras less Firebase's own
// keys) and its notification part (gcm.n.* / gcm.notification.* keys).
package com.google.firebase.messaging;

import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
  private final Bundle bundle;

  public RemoteMessage(Bundle bundle) {
    this.bundle = bundle;
  }

  public Map<String, String> getData() {
    Map<String, String> data = new HashMap<>();
    for (String key : bundle.keySet()) {
      Object value = bundle.get(key);
      if (!(value instanceof String) || key.startsWith("google.") || key.startsWith("gcm.")
          || key.equals("from") || key.equals("message_type") || key.equals("collapse_key")) {
        continue;
      }
      data.put(key, (String) value);
    }
    return data;
  }

  public Notification getNotification() {
    Notification notification = new Notification(bundle);
    // A title or body counts as a notification here; Firebase instead checks the gcm.n.e flag.
    return notification.getTitle() != null || notification.getBody() != null ? notification : null;
  }

  public static class Notification {
    private final Bundle bundle;

    Notification(Bundle bundle) {
      this.bundle = bundle;
    }

    private String param(String key) {
      String value = bundle.getString("gcm.n." + key);
      return value != null ? value : bundle.getString("gcm.notification." + key);
    }

    public String getTitle() {
      return param("title");
    }

    public String getBody() {
      return param("body");
    }
  }
}

// Stand-in for Notifee's NotificationModel: the notification bundle.
package app.notifee.core.model;

import android.os.Bundle;

public class NotificationModel {
  public final Bundle bundle;

  public NotificationModel(Bundle bundle) {
    this.bundle = bundle;
  }
}

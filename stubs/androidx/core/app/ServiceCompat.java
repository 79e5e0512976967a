// Stand-in for androidx.core's ServiceCompat: startForeground with service types where the
// platform has them (API 29+), without them before.
package androidx.core.app;

import android.app.Notification;
import android.app.Service;
import android.os.Build;

public final class ServiceCompat {
  private ServiceCompat() {}

  public static void startForeground(
      Service service, int id, Notification notification, int foregroundServiceType) {
    if (Build.VERSION.SDK_INT >= 29) {
      service.startForeground(id, notification, foregroundServiceType);
    } else {
      service.startForeground(id, notification);
    }
  }
}

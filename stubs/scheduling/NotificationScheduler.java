// Stand-in for Notifee's trigger scheduling: keeps each notification scheduled. No alarm is set.
package scheduling;

import androidx.appcompat.widget.s_2;
import app.notifee.core.model.NotificationModel;
import java.util.ArrayList;
import java.util.List;

public final class NotificationScheduler {
  private NotificationScheduler() {}

  public static final List<NotificationModel> scheduled = new ArrayList<>();

  public static void schedule(NotificationModel model, s_2 trigger) {
    scheduled.add(model);
  }
}

// Stand-in for Notifee's post-display trigger step.
package triggers;

import android.os.Bundle;
import app.notifee.core.model.NotificationModel;
import futures.AsyncTransform;
import futures.EmptyResult;
import futures.TaskResult;
import storage.NotificationRecord;

public class TriggerTransform implements AsyncTransform {
    public final Bundle triggerBundle;
    public final NotificationModel notification;
    public final String eventId;
    public final NotificationRecord record;

    public TriggerTransform(Bundle triggerBundle, NotificationModel notification, String eventId, NotificationRecord record) {
        this.triggerBundle = triggerBundle;
        this.notification = notification;
        this.eventId = eventId;
        this.record = record;
    }

    @Override
    public TaskResult apply(Object input) {
        return EmptyResult.NONE;
    }
}

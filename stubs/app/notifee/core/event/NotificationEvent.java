// Stand-in for Notifee's NotificationEvent.
package app.notifee.core.event;

import app.notifee.core.model.NotificationModel;

public class NotificationEvent {
    public final int type;
    public final NotificationModel notification;

    public NotificationEvent(int type, NotificationModel notification) {
        this.type = type;
        this.notification = notification;
    }
}

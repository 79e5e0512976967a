// Stand-in for androidx.core's NotificationCompat.Builder as Notifee uses it: builds a real Notification with its extras.
package app.notify;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;

public class NotificationBuilder {
    public final Notification.Builder builder;
    public Bundle extras;

    public NotificationBuilder(Context context, String channelId) {
        builder = new Notification.Builder(context, channelId);
    }

    public Notification build() {
        if (extras != null) builder.setExtras(extras);
        return builder.build();
    }
}

// Stand-in for Notifee's core Notifee: the app context and the channel lookups, answered from the platform NotificationManager.
package app.notifee.core;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import app.context.AppContext;
import app.notifee.core.interfaces.MethodCallResult;

public class Notifee {
    private static final Notifee INSTANCE = new Notifee();

    public static Notifee getInstance() {
        return INSTANCE;
    }

    public static Context getContext() {
        return AppContext.context;
    }

    private static NotificationManager manager() {
        return (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The channel as a bundle (id, name, blocked), or null when there is none. */
    public void getChannel(String channelId, MethodCallResult result) {
        NotificationChannel channel = manager().getNotificationChannel(channelId);
        Bundle bundle = null;
        if (channel != null) {
            bundle = new Bundle();
            bundle.putString("id", channel.getId());
            bundle.putString("name", String.valueOf(channel.getName()));
            bundle.putBoolean("blocked", channel.getImportance() == NotificationManager.IMPORTANCE_NONE);
        }
        result.onComplete(null, bundle);
    }

    /** The channel group as a bundle (id, name, blocked), or null when there is none. */
    public void getChannelGroup(String groupId, MethodCallResult result) {
        NotificationChannelGroup group = manager().getNotificationChannelGroup(groupId);
        Bundle bundle = null;
        if (group != null) {
            bundle = new Bundle();
            bundle.putString("id", group.getId());
            bundle.putString("name", String.valueOf(group.getName()));
            bundle.putBoolean("blocked", group.isBlocked());
        }
        result.onComplete(null, bundle);
    }
}

// Stand-in for Notifee's NotificationAndroidModel: the Android options of a notification bundle.
package app.notifee.core.model;

import android.os.Bundle;

public class NotificationAndroidModel {
    private final Bundle bundle;

    public NotificationAndroidModel(Bundle bundle) {
        this.bundle = bundle;
    }

    public boolean getLoopSound() {
        return bundle.getBoolean("loopSound");
    }

    public int[] getFlags() {
        return bundle.getIntArray("flags");
    }

    public boolean getLightUpScreen() {
        return bundle.getBoolean("lightUpScreen");
    }

    public boolean getAsForegroundService() {
        return bundle.getBoolean("asForegroundService");
    }

    public String getChannelId() {
        return bundle.getString("channelId");
    }

    public String getTag() {
        return bundle.getString("tag");
    }
}

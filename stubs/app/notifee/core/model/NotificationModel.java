// Stand-in for Notifee's NotificationModel: the notification bundle; b is its id, a its Android part.
package app.notifee.core.model;

import android.os.Bundle;

public class NotificationModel {
    public final Bundle bundle;

    public NotificationModel(Bundle bundle) {
        this.bundle = bundle;
    }

    public Bundle toBundle() {
        return (Bundle) bundle.clone();
    }

    public String b() {
        return bundle.getString("id");
    }

    public NotificationAndroidModel a() {
        Bundle android = bundle.getBundle("android");
        return new NotificationAndroidModel(android != null ? android : new Bundle());
    }
}

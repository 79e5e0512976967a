// Stand-in for Notifee's WorkDataRepository over its Room database; no database runs here, so no record is found.
package repository;

import android.content.Context;
import storage.NotificationRecord;

public class WorkDataRepository {
    public WorkDataRepository(Context context) {
    }

    public NotificationRecord getWorkDataById(String id) {
        return null;
    }
}

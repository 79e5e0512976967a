// Stand-in for androidx.work's WorkManagerImpl: its database and constraint trackers. No work database runs here.
package workimpl;

import android.content.Context;

public class WorkManagerImpl {
    private static WorkManagerImpl instance;

    public final WorkDatabase database = new WorkDatabase();
    public final Object trackers = new Object();

    /**
     * Made on first call here; androidx.work throws IllegalStateException when it was never
     * initialized.
     */
    public static synchronized WorkManagerImpl getInstance(Context context) {
        if (instance == null) instance = new WorkManagerImpl();
        return instance;
    }

    public static class WorkDatabase {
        public WorkSpecDao workSpecDao() {
            return new WorkSpecDao();
        }
    }

    public static class WorkSpecDao {
        public Object getWorkSpec(String id) {
            return null;
        }
    }
}

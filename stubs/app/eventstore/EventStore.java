// Stand-in for Firebase transport's SQLiteEventStore as its lambdas use it.
package app.eventstore;

import android.database.sqlite.SQLiteDatabase;
import app.payload.PayloadType;
import app.request.EventRequest;
import java.util.ArrayList;
import java.util.Iterator;

public class EventStore implements EventLog {
    public QueryConfig config = new QueryConfig();
    public SQLiteDatabase database;

    /**
     * Always empty in this stub; the transport's store reads the request's events from the
     * database.
     */
    public ArrayList loadEvents(SQLiteDatabase db, EventRequest request, int limit) {
        return new ArrayList();
    }

    public static String toInClause(Iterable ids) {
        StringBuilder sb = new StringBuilder("(");
        Iterator it = ids.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) sb.append(',');
        }
        return sb.append(')').toString();
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void recordDrop(long count, PayloadType reason, String logSource) {
    }
}

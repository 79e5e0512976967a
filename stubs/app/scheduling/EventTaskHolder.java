// Stand-in for Firebase transport's Uploader/SQLiteEventStore holder as its lambdas use it.
package app.scheduling;

import app.eventstore.EventLog;

public class EventTaskHolder {
    public Object store;
    public EventLog log;
}

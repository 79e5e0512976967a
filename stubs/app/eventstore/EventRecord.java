// Stand-in for Firebase transport's PersistedEvent.
package app.eventstore;

import app.request.EventRequest;
import app.request.EventResult;

public class EventRecord {
    public final long id;
    public final EventRequest request;
    public final EventResult event;

    public EventRecord(long id, EventRequest request, EventResult event) {
        this.id = id;
        this.request = request;
        this.event = event;
    }
}

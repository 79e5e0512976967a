// Stand-in for Firebase transport's EventInternal.Builder: metadata added to a copy of the event.
package app.values;

import app.request.EventResult;

public class ValueMapBuilder {
    private final EventResult event = new EventResult();

    public ValueMapBuilder(EventResult source) {
        event.metadata.putAll(source.metadata);
    }

    public ValueMapBuilder addMetadata(String name, String value) {
        event.metadata.put(name, value);
        return this;
    }

    public EventResult build() {
        return event;
    }
}

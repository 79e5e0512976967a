// Stand-in for Firebase transport's EventInternal.
package app.request;

import app.values.ValueMapBuilder;
import java.util.HashMap;

public class EventResult {
    public final HashMap<String, String> metadata = new HashMap<>();

    public ValueMapBuilder toBuilder() {
        return new ValueMapBuilder(this);
    }
}

// Stand-in for androidx.collection's SimpleArrayMap as the frame loop uses it.
package app.collection;

import java.util.HashMap;

public class ObjectMap {
    private final HashMap<Object, Object> map = new HashMap<>();

    public Object get(Object key) {
        return map.get(key);
    }

    public Object put(Object key, Object value) {
        return map.put(key, value);
    }

    public Object remove(Object key) {
        return map.remove(key);
    }
}

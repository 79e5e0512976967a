// Stand-in for androidx.work's Data: the work's key-value input (a TaskCallbackHolder).
package androidx.work;

import app.results.TaskCallbackHolder;
import java.util.HashMap;
import java.util.Map;

public class Data extends TaskCallbackHolder {
    public final Map<String, Object> values;

    public Data(Map<String, Object> values) {
        this.values = new HashMap<>(values);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }
}

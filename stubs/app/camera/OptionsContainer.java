// Stand-in for CameraX's MutableOptionsBundle (config.OptionsContainer is this class): options kept by key, in insertion order.
package app.camera;

import app.listeners.EventListener2;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class OptionsContainer implements ConfigProvider {
    private final LinkedHashMap<OptionKey, Object> options = new LinkedHashMap<>();

    public static OptionsContainer create() {
        return new OptionsContainer();
    }

    @Override
    public Object retrieveOption(OptionKey key, Object valueIfMissing) {
        return options.containsKey(key) ? options.get(key) : valueIfMissing;
    }

    public void insertOption(OptionKey key, Object value) {
        options.put(key, value);
    }

    /**
     * Priority is ignored in this stub, unlike CameraX, which weighs it when the option is already
     * set.
     */
    public void insertOptionWithPriority(OptionKey key, OptionPriority priority, Object value) {
        options.put(key, value);
    }

    @Override
    public void forEachOption(EventListener2 visitor) {
        for (OptionKey key : new ArrayList<>(options.keySet())) {
            visitor.accept(key);
        }
    }
}

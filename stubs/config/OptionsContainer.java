// Stand-in for CameraX's MutableOptionsBundle (the same class as app.camera.OptionsContainer):
// options by key.
package config;

import java.util.HashMap;
import java.util.Map;

public class OptionsContainer {
  public final Map<Object, Object> options = new HashMap<>();

  public static OptionsContainer create() {
    return new OptionsContainer();
  }

  public Object retrieve(Object key, Object valueIfMissing) {
    return options.containsKey(key) ? options.get(key) : valueIfMissing;
  }

  public void insert(Object key, Object value) {
    options.put(key, value);
  }
}

// Stand-in for CameraX's MutableOptionsBundle (the same class as app.camera.OptionsContainer):
// retrieve and insert are its retrieveOption and insertOption.
package config;

import app.camera.OptionKey;

public class OptionsContainer extends app.camera.OptionsContainer {
  public static OptionsContainer create() {
    return new OptionsContainer();
  }

  public Object retrieve(OptionKey key, Object valueIfMissing) {
    return retrieveOption(key, valueIfMissing);
  }

  public void insert(OptionKey key, Object value) {
    insertOption(key, value);
  }
}

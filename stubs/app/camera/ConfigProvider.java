// Stand-in for CameraX's Config: reads options and visits each one.
package app.camera;

import app.listeners.EventListener2;

public interface ConfigProvider {
    Object retrieveOption(OptionKey key, Object valueIfMissing);

    void forEachOption(EventListener2 visitor);
}

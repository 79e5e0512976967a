// Stand-in for CameraX's TargetConfig keys.
package app.options;

import app.camera.OptionKey;

public final class ConfigDefaults {
    private ConfigDefaults() {}

    public static final OptionKey TARGET_CLASS = new OptionKey("camerax.core.target.class");
    public static final OptionKey TARGET_NAME = new OptionKey("camerax.core.target.name");
}

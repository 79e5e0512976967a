// Stand-in for CameraX's TargetConfig keys (targets.ConfigDefaults is this class).
package app.options;

import app.camera.OptionKey;

public class ConfigDefaults {
    protected ConfigDefaults() {}

    public static final OptionKey TARGET_CLASS = new OptionKey("camerax.core.target.class");
    public static final OptionKey TARGET_NAME = new OptionKey("camerax.core.target.name");
}

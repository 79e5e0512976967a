// Stand-in for CameraX's TargetConfig option keys (the same class as app.options.ConfigDefaults).
package targets;

public final class ConfigDefaults {
  private ConfigDefaults() {}

  public static final Object TARGET_CLASS = "camerax.core.target.class";
  public static final Object TARGET_NAME = "camerax.core.target.name";
}

// Stand-in for CameraX's TargetConfig option keys (the same class as app.options.ConfigDefaults, whose keys it serves).
package targets;

public final class ConfigDefaults extends app.options.ConfigDefaults {
  private ConfigDefaults() {}
}

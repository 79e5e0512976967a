// Stand-in for CameraX's Config.OptionPriority.
package app.camera;

public enum OptionPriority {
    ALWAYS_OVERRIDE, HIGH_PRIORITY_REQUIRED, REQUIRED, OPTIONAL
}

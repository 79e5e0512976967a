// Stand-in for a CameraX StreamSharingConfig built from a config.
package app.session;

public class SessionConfigHolder {
    public final int kind;
    public final app.camera.ConfigProvider config;

    public SessionConfigHolder(int kind, app.camera.ConfigProvider config) {
        this.kind = kind;
        this.config = config;
    }
}

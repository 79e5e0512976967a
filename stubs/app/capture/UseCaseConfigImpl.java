// Stand-in for CameraX's StreamSharingConfig.
package app.capture;

import app.camera.ConfigProvider;
import app.camera.TargetOption;

public class UseCaseConfigImpl implements TargetOption {
    public final ConfigProvider config;

    public UseCaseConfigImpl(ConfigProvider config) {
        this.config = config;
    }
}

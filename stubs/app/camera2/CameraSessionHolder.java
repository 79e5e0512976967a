// Stand-in for Camera2's Camera2CameraControlImpl: its scheduled executor.
package app.camera2;

import java.util.concurrent.ScheduledExecutorService;

public class CameraSessionHolder {
    public ScheduledExecutorService scheduler;
}

// Stand-in for Camera2's FocusMeteringControl: its executor.
package app.camera2;

import java.util.concurrent.Executor;

public class FocusController {
    public Executor executor;
}

// Stand-in for CameraX's internal AudioSource (media.AudioSource is this class): its executor, state and buffer control.
package audio;

import java.util.concurrent.Executor;

public class AudioCapture {
    public Executor executor;
    public int state;
    public boolean paused;

    public void setState(int state) {
        this.state = state;
    }

    public void release() {
    }

    public void flush() {
    }
}

// Stand-in for CameraX AudioSource's posted release lambda.
package audio;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/**
 * Unlike CameraX, this never checks or sets the source's released state.
 */
public class AudioReleaseTask implements Runnable {
    public final int kind;
    public final AudioCapture source;
    public final CallbackToFutureAdapter.Completer completer;

    public AudioReleaseTask(int kind, AudioCapture source, CallbackToFutureAdapter.Completer completer) {
        this.kind = kind;
        this.source = source;
        this.completer = completer;
    }

    @Override
    public void run() {
        source.release();
        completer.set(null);
    }
}

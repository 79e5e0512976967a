// Stand-in for ExoPlayer's DefaultAudioSink statics: the release lock, pending release count
// and release executor.
package audio;

import java.util.concurrent.ExecutorService;

public final class AudioOutput {
  private AudioOutput() {}

  public static final Object releaseLock = new Object();
  public static int pendingReleaseCount;
  public static ExecutorService releaseExecutor;
}

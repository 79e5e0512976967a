// Stand-in for CameraX's EncoderImpl input buffer: timestamp, end-of-stream flag, finished
// flag set on submit, and its completion.
package codec;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

public class EncoderInputBuffer {
  public final AtomicBoolean finished = new AtomicBoolean();
  public final CompletableFuture<Void> completion = new CompletableFuture<>();
  public long timestamp;
  public boolean endOfStream;

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public boolean submit() {
    return finished.compareAndSet(false, true);
  }
}

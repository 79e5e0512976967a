// Stand-in for CameraX's EncoderImpl: clock, executor and error handling. No codec runs.
package codec;

import java.util.concurrent.Executor;

public class MediaEncoder {
  public Clock clock = () -> System.nanoTime() / 1000;
  public Executor executor;

  public void handleError(String message, int error, Throwable throwable) {}

  // Stand-in for CameraX's Timebase clock.
  public interface Clock {
    long now();
  }
}

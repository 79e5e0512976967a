// Stand-in for CameraX's RequestWithCallback: one picture request in flight.
package capturepipeline;

import futures.ChainedFuture;
import java.util.concurrent.CompletableFuture;

public class PendingPictureRequest {
  public final Completion captureCompletion = new Completion();
  public boolean aborted;
  public ChainedFuture<Object> captureFuture = new ChainedFuture<>();
  public Callback callback;
  public final CompletableFuture<Object> completer = new CompletableFuture<>();
  public PictureRequestQueue retryControl;
  public Object pictureRequest;

  // Stand-in for the capture-completed future holder.
  public static class Completion {
    public final CompletableFuture<Object> future = new CompletableFuture<>();
  }

  // Stand-in for TakePictureCallback.
  public interface Callback {
    void onFailure(Exception exception);
  }
}

// Stand-in for CameraX's LiveDataObservable result holder: the future whose value is read.
package camera;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public class ResultHolder {
  public final ValueFuture future = new ValueFuture();

  public static class ValueFuture extends CompletableFuture<Object> {
    public Object getValue() throws InterruptedException, ExecutionException {
      return get();
    }
  }
}

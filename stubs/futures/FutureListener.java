// Stand-in for CameraX's FutureCallback (onSuccess = handle, onFailure = onError).
package futures;

public interface FutureListener {
  void handle(Object result);

  void onError(Throwable throwable);
}

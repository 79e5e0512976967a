// Stand-in for CameraX's Observable.Observer: onNewData / onError.
package camera;

public interface Consumer {
  void onValue(Object value);

  void onError(Throwable throwable);
}

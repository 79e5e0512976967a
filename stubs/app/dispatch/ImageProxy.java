// Stand-in for CameraX's ImageProxy.
package app.dispatch;

public interface ImageProxy {
  void close();
}

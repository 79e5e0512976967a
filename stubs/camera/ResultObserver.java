// Stand-in for CameraX's capture-result observer.
package camera;

public class ResultObserver {}

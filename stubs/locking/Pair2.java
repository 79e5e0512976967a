// Stand-in for CameraX's ExposureStateImpl: a value guarded by a lock.
package locking;

public class Pair2 {
  public final Object lock = new Object();
  public int value;
}

// Stand-in for LiveData's ObserverWrapper under its shrunk name: c = isAttachedTo(owner).
package androidx.lifecycle;

public class A_2 {
  public Object owner;

  public boolean c(Object owner) {
    return this.owner == owner;
  }
}

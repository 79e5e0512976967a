// Stand-in for a library future callback selected by kind.
package callbacks;

public class TypedCallback {
  public final int kind;
  public final Object target;

  public TypedCallback(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }
}

// Stand-in for a library lambda holding its owner.
package app.dispatch;

public class OwnerHolder {
  public Object owner;
}

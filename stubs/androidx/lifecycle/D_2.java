// Stand-in for androidx MutableLiveData under its shrunk name: d = getValue.
package androidx.lifecycle;

public class D_2 extends B_2 {
  public Object value;

  public Object d() {
    return value;
  }
}

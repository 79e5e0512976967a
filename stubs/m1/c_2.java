// Stand-in for media3's AudioFocusRequestCompat under its shrunk name: a is the focus gain.
package m1;

public class c_2 {
  public int a;
}

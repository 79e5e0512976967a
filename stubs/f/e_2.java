// Stand-in for ActivityResultRegistry.CallbackAndContract under its shrunk name: a = callback.
package f;

public class e_2 {
  public Callback a;

  // Stand-in for ActivityResultCallback: a = onActivityResult.
  public interface Callback {
    void a(Object result);
  }
}

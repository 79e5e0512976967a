// Stand-in for React Native's DefaultReactHost: its field a caches the app's ReactHost.
package F4;

public final class b_2 {
  public static Object a;

  private b_2() {}
}

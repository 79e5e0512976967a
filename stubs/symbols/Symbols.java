// Stand-in for kotlinx.coroutines' NULL symbol.
package symbols;

public final class Symbols {
  private Symbols() {}

  public static final Object NULL = new Object() {
    @Override public String toString() { return "NULL"; }
  };
}

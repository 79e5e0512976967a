// Stand-in for a library pair of arguments.
package app.dispatch2;

public class PairArgs {
  public Object first;
  public Object second;
}

// Stand-in for a library two-argument receiver.
package app.dispatch2;

public interface Receiver1 {
  void handle(Object first, Object second, int value);
}

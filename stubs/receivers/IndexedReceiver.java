// Stand-in for a library indexed receiver.
package receivers;

public interface IndexedReceiver {
  void dispatch(int index, Object value);
}

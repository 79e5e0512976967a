// Stand-in for a library stream listener: a request was cancelled.
package streams;

public interface StreamListener {
  void onRequestCancel(Object result);
}

// Stand-in for a library result sink.
package streaming;

public interface ResultSink {
  void deliver(Object callback, int code);
}

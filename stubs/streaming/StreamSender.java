// Stand-in for a library stream sender: its request state (pending flag, source, sink).
package streaming;

public class StreamSender {
  public final RequestState requestState = new RequestState();

  public static class RequestState {
    public boolean pending;
    public Object source;
    public Object sink;
  }
}

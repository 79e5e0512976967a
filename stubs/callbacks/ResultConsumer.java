// Stand-in for androidx.core's Consumer (under the name the WebRTC glue uses): takes one value.
package callbacks;

public interface ResultConsumer {
  void accept(Object value);
}

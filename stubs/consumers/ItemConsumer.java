// Stand-in for a media3 consumer.
package consumers;

public interface ItemConsumer {
    void accept(Object value);
}

// Stand-in for ExoPlayer's ListenerSet.Event.
package subscription;

public interface SubscriberAction<T> {
  void invoke(T listener);
}

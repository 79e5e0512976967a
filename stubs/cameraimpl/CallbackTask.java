// Stand-in for ExoPlayer's audio-track-released callback lambda.
package cameraimpl;

/**
 * Running it does nothing, while ExoPlayer's lambda calls the listener.
 */
public class CallbackTask implements Runnable {
  public final int kind;
  public final Object listener;
  public final Object config;

  public CallbackTask(int kind, Object listener, Object config) {
    this.kind = kind;
    this.listener = listener;
    this.config = config;
  }

  @Override
  public void run() {}
}

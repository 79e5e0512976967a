// Stand-in for ExoPlayer's AudioRendererEventListener.EventDispatcher post lambda.
package audio;

/**
 * Running it calls no listener, unlike ExoPlayer's posted lambda.
 */
public class AudioEventTask implements Runnable {
  public final CodecAudioRenderer.EventDispatcher dispatcher;
  public final Exception error;
  public final int kind;

  public AudioEventTask(CodecAudioRenderer.EventDispatcher dispatcher, Exception error, int kind) {
    this.dispatcher = dispatcher;
    this.error = error;
    this.kind = kind;
  }

  @Override
  public void run() {}
}

// Stand-in for ExoPlayer's MediaCodecAudioRenderer: its event dispatcher.
package audio;

import android.os.Handler;

public class CodecAudioRenderer {
  public EventDispatcher eventDispatcher = new EventDispatcher();

  // Stand-in for AudioRendererEventListener.EventDispatcher.
  public static class EventDispatcher {
    public Handler handler;
  }
}

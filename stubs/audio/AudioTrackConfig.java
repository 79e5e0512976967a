// Stand-in for ExoPlayer's AudioSink.AudioTrackConfig.
package audio;

public class AudioTrackConfig {}

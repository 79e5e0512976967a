// Stand-in for media3's cue output.
package cueoutput;

import subtitles.TimedCues;

public class CueReceiver {
    public void onCues(TimedCues cues) {
    }
}

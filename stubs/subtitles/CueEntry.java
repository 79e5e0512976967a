// Stand-in for media3's merging cues entry.
package subtitles;

import java.util.List;

public class CueEntry {
    public final long startTime;
    public final List<Object> cues;

    public CueEntry(long startTime, List<Object> cues) {
        this.startTime = startTime;
        this.cues = cues;
    }
}

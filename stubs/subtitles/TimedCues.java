// Stand-in for media3's CuesWithTiming.
package subtitles;

import java.util.List;

public class TimedCues {
    public long startTime;
    public List<Object> cues;
    public long duration;
    public long endTime;
}

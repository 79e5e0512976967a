// Stand-in for media3's cue collector: every entry, and the ones output from the start limit on.
package subtitles;

import java.util.ArrayList;
import java.util.List;

public class CueCollector {
    public final List<CueEntry> entries = new ArrayList<>();
    public long startLimit;

    public void output(CueEntry entry) {
    }
}

// Stand-in for media3's CuesWithTiming helpers.
package cuesutil;

import java.util.List;

public final class CueLists {
    private CueLists() {}

    public static List<Object> withDuration(List<Object> cues, long duration) {
        return cues;
    }
}

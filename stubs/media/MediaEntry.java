// Stand-in for media3's MediaItem.
package media;

public class MediaEntry {
    public String mediaId;
}

// Stand-in for media3's DrmSessionManagerProvider.
package drm;

import media.MediaEntry;

public interface DrmManagerProvider {
    DrmManager getSource(MediaEntry mediaEntry);
}

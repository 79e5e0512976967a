// Stand-in for media3's DRM Manager type.
package drm;

public class DrmManager {
}

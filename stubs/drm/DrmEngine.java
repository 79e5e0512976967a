// Stand-in for media3's DRM Engine type.
package drm;

public class DrmEngine {
}

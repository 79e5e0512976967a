// Stand-in for media3's fixed DRM engine.
package drm;

public class StaticDrmEngine extends DrmEngine {
}

// Stand-in for media3's ExoMediaDrm.Provider.
package drm;

import java.util.UUID;

public interface DrmEngineProvider {
    DrmEngine getProvider(UUID uuid);
}

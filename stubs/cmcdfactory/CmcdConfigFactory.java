// Stand-in for media3's CmcdConfiguration.Factory.
package cmcdfactory;

import cmcd.CmcdConfig;
import media.MediaEntry;

public interface CmcdConfigFactory {
    CmcdConfig buildRequest(MediaEntry mediaEntry);
}

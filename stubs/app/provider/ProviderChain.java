// Stand-in for ExoPlayer's subtitle ExtractorsFactory: its registry holds the subtitle decoders by format.
package app.provider;

import app.ids.CameraId;
import java.util.HashMap;

public class ProviderChain {
    public Registry registry = new Registry();

    public static class Registry {
        public final HashMap<CameraId, Object> steps = new HashMap<>();

        public boolean has(CameraId id) {
            return steps.containsKey(id);
        }

        public Object lookup(CameraId id) {
            return steps.get(id);
        }
    }
}

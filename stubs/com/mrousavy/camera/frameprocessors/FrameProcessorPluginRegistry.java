// Stand-in for VisionCamera's FrameProcessorPluginRegistry: plugin initializers kept by name, and a
// plugin made on request (what VisionCamera's proxy does when JavaScript asks for one).
package com.mrousavy.camera.frameprocessors;

import java.util.HashMap;
import java.util.Map;

public final class FrameProcessorPluginRegistry {
  private static final Map<String, PluginInitializer> Plugins = new HashMap<>();

  private FrameProcessorPluginRegistry() {}

  public static void addFrameProcessorPlugin(String name, PluginInitializer pluginInitializer) {
    if (Plugins.containsKey(name)) {
      throw new IllegalStateException(
          "Tried to add a Frame Processor Plugin with a name that already exists! " + name);
    }
    Plugins.put(name, pluginInitializer);
  }

  public static FrameProcessorPlugin getPlugin(
      String name, VisionCameraProxy proxy, Map<String, Object> options) {
    PluginInitializer initializer = Plugins.get(name);
    return initializer == null ? null : initializer.initializePlugin(proxy, options);
  }

  public interface PluginInitializer {
    FrameProcessorPlugin initializePlugin(VisionCameraProxy proxy, Map<String, Object> options);
  }
}

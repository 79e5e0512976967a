// Stand-in for React Native's Hermes runtime factory. The engine is not run here.
package com.facebook.react.runtime.hermes;

import com.facebook.react.runtime.JSRuntimeFactory;

public class HermesInstance implements JSRuntimeFactory {
  public HermesInstance(boolean allocInOldGenBeforeTTI) {}
}

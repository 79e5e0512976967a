// Stand-in for React Native's ReactPackageTurboModuleManagerDelegate (its Builder only).
package com.facebook.react;

public abstract class ReactPackageTurboModuleManagerDelegate {
  public abstract static class Builder {}
}

// Stand-in for React Native's DefaultTurboModuleManagerDelegate (its Builder only).
package com.facebook.react.defaults;

import com.facebook.react.ReactPackageTurboModuleManagerDelegate;

public class DefaultTurboModuleManagerDelegate {
  public static class Builder extends ReactPackageTurboModuleManagerDelegate.Builder {}
}

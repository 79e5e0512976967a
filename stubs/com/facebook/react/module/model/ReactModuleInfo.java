// Stand-in for React Native's ReactModuleInfo: a module's name and class.
package com.facebook.react.module.model;

public class ReactModuleInfo {
  private final String name;
  private final String className;

  public ReactModuleInfo(
      String name,
      String className,
      boolean canOverrideExistingModule,
      boolean needsEagerInit,
      boolean isCxxModule,
      boolean isTurboModule) {
    // Drops the four flags, which React Native keeps.
    this.name = name;
    this.className = className;
  }

  public String name() {
    return name;
  }

  public String className() {
    return className;
  }
}

/**
 * The app's build constants (the build tool generates this file in a Gradle build).
 */
package com.renravo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}

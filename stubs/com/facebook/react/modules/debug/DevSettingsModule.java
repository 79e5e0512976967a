// Stand-in for React Native's DevSettingsModule; a is its posted reload lambda.
package com.facebook.react.modules.debug;

public class DevSettingsModule {
    public static void a(DevSettingsModule module) {
    }
}

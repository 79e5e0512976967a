// Stand-in for React Native's DevMenuModule; a is its posted show lambda.
package com.facebook.react.modules.debug;

public class DevMenuModule {
    public static void a(DevMenuModule module) {
    }
}

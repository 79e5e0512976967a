// Stand-in for React Native's SurfaceMountingManager; a is one of its posted lambdas.
package com.facebook.react.fabric.mounting;

public class SurfaceMountingManager {
    public static void a(SurfaceMountingManager manager) {
    }
}

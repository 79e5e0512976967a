// Stand-in for react-native-gesture-handler's PanGestureHandler; b is its posted lambda.
package com.swmansion.gesturehandler.core;

public class PanGestureHandler {
    public static void b(PanGestureHandler handler) {
    }
}

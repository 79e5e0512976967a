// Stand-in for react-native-gesture-handler's HoverGestureHandler; b is its posted lambda.
package com.swmansion.gesturehandler.core;

public class HoverGestureHandler {
    public static void b(HoverGestureHandler handler) {
    }
}

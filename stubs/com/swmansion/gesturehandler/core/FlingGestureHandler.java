// Stand-in for react-native-gesture-handler's FlingGestureHandler; b is its posted lambda.
package com.swmansion.gesturehandler.core;

public class FlingGestureHandler {
    public static void b(FlingGestureHandler handler) {
    }
}

// Stand-in for react-native-gesture-handler's LongPressGestureHandler; b is its posted lambda.
package com.swmansion.gesturehandler.core;

public class LongPressGestureHandler {
    public static void b(LongPressGestureHandler handler) {
    }
}

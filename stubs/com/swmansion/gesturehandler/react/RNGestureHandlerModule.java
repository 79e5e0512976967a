// Stand-in for react-native-gesture-handler's RNGestureHandlerModule; a is its posted lambda.
package com.swmansion.gesturehandler.react;

public class RNGestureHandlerModule {
    public static void a(RNGestureHandlerModule module) {
    }
}

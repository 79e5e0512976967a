// Stand-in for react-native-gesture-handler's RNGestureHandlerRootHelper; a is its posted lambda.
package com.swmansion.gesturehandler.react;

public class RNGestureHandlerRootHelper {
    public static void a(RNGestureHandlerRootHelper helper) {
    }
}

// Stand-in for react-native-gesture-handler's TapGestureHandler; b is its posted lambda.
package com.swmansion.gesturehandler.core;

public class TapGestureHandler {
    public static void b(TapGestureHandler handler) {
    }
}

// Stand-in for react-native-screens' ScreenContainer; a is its posted lambda.
package com.swmansion.rnscreens;

public class ScreenContainer {
    public static void a(ScreenContainer container) {
    }
}

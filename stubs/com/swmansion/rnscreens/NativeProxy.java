// Stand-in for react-native-screens' NativeProxy; a is its posted lambda.
package com.swmansion.rnscreens;

public class NativeProxy {
    public static void a(Screen screen) {
    }
}

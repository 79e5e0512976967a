// Stand-in for react-native-screens' ScreenStack; h is its posted lambda.
package com.swmansion.rnscreens;

public class ScreenStack {
    public static void h(ScreenFragmentWrapper wrapper) {
    }
}

// Stand-in for react-native-screens' gamma StackHeaderCoordinatorLayout; l is its posted lambda.
package com.swmansion.rnscreens.gamma.stack.header;

public class StackHeaderCoordinatorLayout {
    public static void l(StackHeaderCoordinatorLayout layout) {
    }
}

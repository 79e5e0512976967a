// Stand-in for react-native-screens' gamma StackHeaderCoordinator; a is its layout-change lambda.
package com.swmansion.rnscreens.gamma.stack.header;

import android.view.View;

public class StackHeaderCoordinator {
    public static void a(StackHeaderCoordinator coordinator, View view, int left, int top, int right, int bottom,
                         int oldLeft, int oldTop, int oldRight, int oldBottom) {
    }
}

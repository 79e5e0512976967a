// Stand-in for react-native-screens' gamma StackHost; a is its posted lambda.
package com.swmansion.rnscreens.gamma.stack.host;

public class StackHost {
    public static void a(StackHost host) {
    }
}

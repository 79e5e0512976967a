// Stand-in for react-native-screens' gamma StackContainer; a is its posted lambda.
package com.swmansion.rnscreens.gamma.stack.host;

public class StackContainer {
    public static void a(StackContainer container) {
    }
}

// Stand-in for React Native's ReactChoreographer; b is one of its posted lambdas.
package com.facebook.react.modules.core;

public class ReactChoreographer {
    public static void b(ReactChoreographer choreographer) {
    }
}

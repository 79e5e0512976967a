// Stand-in for Reanimated's Utils; a is its posted lambda.
package com.swmansion.reanimated;

public class Utils {
    public static void a(Runnable[] runnables) {
    }
}

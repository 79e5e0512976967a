// Stand-in for react-native-worklets' AndroidUIScheduler; a is its posted lambda.
package com.swmansion.worklets;

public class AndroidUIScheduler {
    public static void a(AndroidUIScheduler scheduler) {
    }
}

// Stand-in for React Native's ViewManagerRegistry; a, f and c are its posted lambdas.
package com.facebook.react.uimanager;

public class ViewManagerRegistry {
    public static void a(a_2 holder) {
    }

    public static void f(a_2 holder) {
    }

    public static void c(b_2 holder) {
    }
}

// Stand-in for react-native-screens' CustomSearchView; m is its close lambda.
package com.swmansion.rnscreens;

public class CustomSearchView {
    public static boolean m(CustomSearchView view) {
        return false;
    }
}

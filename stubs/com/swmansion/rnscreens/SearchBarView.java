// Stand-in for react-native-screens' SearchBarView; h is its close lambda.
package com.swmansion.rnscreens;

public class SearchBarView {
    public static boolean h(SearchBarView view) {
        return false;
    }
}

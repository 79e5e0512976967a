// Stand-in for react-native-screens' Screen.
package com.swmansion.rnscreens;

public class Screen {
}

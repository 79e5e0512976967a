// Stand-in for react-native-screens' ScreenFragmentWrapper.
package com.swmansion.rnscreens;

public interface ScreenFragmentWrapper {
}

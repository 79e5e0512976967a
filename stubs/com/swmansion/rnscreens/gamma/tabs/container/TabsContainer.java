// Stand-in for react-native-screens' TabsContainer; e = its tab-selected lambda.
package com.swmansion.rnscreens.gamma.tabs.container;

import android.view.MenuItem;

public class TabsContainer {
  public static boolean e(TabsContainer container, MenuItem item) {
    return false;
  }
}

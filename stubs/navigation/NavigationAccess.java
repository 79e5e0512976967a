// Stand-in for Material NavigationBarView's synthetic accessor of its reselected listener.
package navigation;

import tabs.TabBarView;

public final class NavigationAccess {
  private NavigationAccess() {}

  public static Object access$000(TabBarView view) {
    return view.reselectedListener;
  }
}

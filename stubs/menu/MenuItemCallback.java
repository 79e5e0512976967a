// Stand-in for AppCompat's MenuBuilder.Callback (item selected).
package menu;

import android.view.MenuItem;

public interface MenuItemCallback {
  boolean onMenuItemSelected(MenuModel menu, MenuItem item);

  void onMenuDismissed(MenuModel menu);
}

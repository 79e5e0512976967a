// Stand-in for AppCompat's MenuPresenter.Callback.
package menu;

public interface MenuStateCallback {
  void onMenuClosed(MenuModel menu, boolean allMenusAreClosing);

  boolean onMenuOpened(MenuModel menu);
}

// Stand-in for AppCompatDelegateImpl.PanelFeatureState: its menu and feature id.
package window;

import menu.MenuModel;

public class PanelState {
  public MenuModel menu;
  public int featureId;
}

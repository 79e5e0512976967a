// Stand-in for AppCompatDelegateImpl: its panels, window and flags.
package window;

import android.view.Window;
import menu.MenuModel;

public class WindowDelegate {
  public PanelState[] panels;
  public boolean actionBarFeature;
  public Window window;
  public boolean destroyed;

  public void notifyPanelClosed(int featureId, PanelState panel, MenuModel menu) {}

  public void closePanel(PanelState panel, boolean doCallback) {}
}

// Stand-in for Material NavigationBarView: its selected and reselected listeners.
package tabs;

public class TabBarView {
  public Object selectedListener;
  public Object reselectedListener;
}

// Stand-in for React Native's DialogSurfaceDelegate. No dialog is drawn here.
package devtools;

import com.facebook.react.devsupport.G_2;

public class DialogSurfaceDelegate {
  public final G_2 devSupport;
  public Object dialog;
  public String moduleName;

  public DialogSurfaceDelegate(G_2 devSupport) {
    this.devSupport = devSupport;
  }

  public void createContentView(String appKey) {
    moduleName = appKey;
  }

  public void show() {}
}

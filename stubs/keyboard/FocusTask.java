// Stand-in for the show-keyboard runnable. No keyboard is drawn here.
package keyboard;

import android.view.View;

public class FocusTask implements Runnable {
  public final int kind;
  public final View view;

  public FocusTask(int kind, View view) {
    this.kind = kind;
    this.view = view;
  }

  @Override
  public void run() {}
}

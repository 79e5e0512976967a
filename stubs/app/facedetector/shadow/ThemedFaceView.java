// Stand-in for React Native's ReactSwitch (under the name the shadow node uses): a switch view.
package app.facedetector.shadow;

import android.content.Context;
import android.widget.Switch;

public class ThemedFaceView extends Switch {
  public ThemedFaceView(Context context) {
    super(context);
  }
}

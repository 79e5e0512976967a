// Stand-in for a library's anchored popup: the window, its anchor width and margin.
package listeners;

import android.widget.PopupWindow;

public class PopupAnchor {
    public int margin;
    public PopupWindow popup;
    public int width;

    public void updatePosition() {
    }
}

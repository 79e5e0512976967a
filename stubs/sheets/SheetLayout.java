// Stand-in for Material's BottomSheetDialog layout parts as its layout listener uses them.
package sheets;

import android.graphics.Rect;
import android.view.View;

public class SheetLayout {
    public View content;
    public View anchor;
    public View frame;
    public Background background = new Background();
    public int mode;
    public int widthSpec;
    public int maxWidth;
    public int measuredWidth;
    public int padding;

    /** The sheet's background drawable that follows the anchor. */
    public static class Background {
        public void setBounds(Rect bounds) {
        }

        public void updateAnchor(View anchor, Object extra) {
        }
    }
}

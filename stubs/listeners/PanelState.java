// Stand-in for a library's two-pane layout state: the container, its parts and whether they stack.
package listeners;

import android.view.View;
import android.view.ViewGroup;

public class PanelState {
    public View container;
    public View primary;
    public View header;
    public View footer;
    public View secondary;
    public boolean stacked;

    /** The view's width plus its horizontal margins, 0 for none. */
    public static int extent(View view) {
        if (view == null) return 0;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return view.getWidth() + (params instanceof ViewGroup.MarginLayoutParams
                ? ((ViewGroup.MarginLayoutParams) params).leftMargin + ((ViewGroup.MarginLayoutParams) params).rightMargin : 0);
    }
}

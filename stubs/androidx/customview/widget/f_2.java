// Stand-in for androidx.customview's ViewDragHelper under a shrunk name: g continues settling.
package androidx.customview.widget;

public class f_2 {
    public boolean g() {
        return false;
    }
}

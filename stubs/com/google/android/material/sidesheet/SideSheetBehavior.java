// Stand-in for Material's SideSheetBehavior: i is its drag helper, h its state, f sets the state.
package com.google.android.material.sidesheet;

import androidx.customview.widget.f_2;

public class SideSheetBehavior {
    public f_2 i;
    public int h;

    public void f(int state) {
        h = state;
    }
}

// Stand-in for Material's TextInputLayout: p0 is its end-icon frame.
package com.google.android.material.textfield;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class TextInputLayout extends LinearLayout {
    public View p0;

    public TextInputLayout(Context context) {
        super(context);
    }
}

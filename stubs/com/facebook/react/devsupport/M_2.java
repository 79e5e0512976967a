// Stand-in for React Native's RedBoxDialog under its shrunk name.
package com.facebook.react.devsupport;

import android.app.Dialog;
import android.content.Context;

public class M_2 extends Dialog {
  public M_2(Context context) {
    super(context);
  }
}

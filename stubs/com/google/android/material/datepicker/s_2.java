// Stand-in for Material's MaterialDatePicker under its shrunk name: its dialog.
package com.google.android.material.datepicker;

import android.app.Dialog;

public class s_2 {
  public Dialog dialog;

  public Dialog getDialog() {
    return dialog;
  }
}

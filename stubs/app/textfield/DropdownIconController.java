// Stand-in for Material's TextInputLayout DropdownMenuEndIconDelegate.
package app.textfield;

import android.widget.AutoCompleteTextView;

public class DropdownIconController {
    public AutoCompleteTextView autoCompleteView;
    public boolean popupShowing;

    public void updatePopupState(boolean showing) {
    }
}

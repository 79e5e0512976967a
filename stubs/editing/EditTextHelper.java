// Stand-in for an EditText helper.
package editing;

import android.widget.EditText;

public class EditTextHelper {
  public final EditText editText;

  public EditTextHelper(EditText editText) {
    this.editText = editText;
  }
}

// Stand-in for Material's TextInputLayout ClearTextEndIconDelegate.
package app.textfield;

public class ClearIconController {
    public void animateIcon(boolean show) {
    }
}

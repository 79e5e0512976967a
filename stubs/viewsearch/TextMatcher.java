// Stand-in for a view-tree text matcher: a TextView whose text equals the given text.
package viewsearch;

import android.view.View;
import android.widget.TextView;

public class TextMatcher {
  public final String text;
  public final int flags;

  public TextMatcher(String text, int flags) {
    this.text = text;
    this.flags = flags;
  }

  public boolean matches(View view) {
    return view instanceof TextView && text.contentEquals(((TextView) view).getText());
  }
}

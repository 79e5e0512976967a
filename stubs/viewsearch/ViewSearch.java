// Stand-in for a view-tree search: the first view, depth first, that the matcher accepts.
package viewsearch;

import android.view.View;
import android.view.ViewGroup;

public class ViewSearch {
  public static View findView(View root, TextMatcher matcher) {
    if (matcher.matches(root)) return root;
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int i = 0; i < group.getChildCount(); i++) {
        View found = findView(group.getChildAt(i), matcher);
        if (found != null) return found;
      }
    }
    return null;
  }
}

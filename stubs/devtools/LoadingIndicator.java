// Stand-in for React Native's dev loading view: its text view.
package devtools;

public class LoadingIndicator {
  public Object textView;
}

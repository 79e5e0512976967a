// Stand-in for a UI state kind.
package state;

public class ProgressState extends UiState {
  public ProgressState(int level) {
    super(level);
  }
}

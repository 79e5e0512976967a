// Stand-in for a UI state kind.
package state;

public class FinalState extends UiState {
  public FinalState(int level) {
    super(level);
  }
}

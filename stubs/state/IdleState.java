// Stand-in for a UI state kind.
package state;

public class IdleState extends UiState {
  public IdleState(int level) {
    super(level);
  }
}

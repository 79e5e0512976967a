// Stand-in for a UI state with its level.
package state;

public class UiState {
  public final int level;

  public UiState(int level) {
    this.level = level;
  }
}

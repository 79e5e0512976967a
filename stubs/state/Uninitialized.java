// Stand-in for the not-yet-set UI state.
package state;

public class Uninitialized extends UiState {
  public static final Uninitialized INSTANCE = new Uninitialized();

  private Uninitialized() {
    super(0);
  }
}

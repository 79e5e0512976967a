// Stand-in for media3's AudioFocusManager under its shrunk name (plain): d is the focus request;
// a abandons focus, b(int) records the player command, c(int) the focus state.
package w1;

public class c_2 {
  public m1.c_2 d;
  public int playerCommand;
  public int focusState;
  public boolean abandoned;

  public void a() {
    abandoned = true;
  }

  public void b(int command) {
    playerCommand = command;
  }

  public void c(int state) {
    focusState = state;
  }
}

// Stand-in for a request source: its callback.
package requests;

public class RequestSource {
  public Object callback;
}

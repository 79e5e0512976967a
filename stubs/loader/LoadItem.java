// Stand-in for an image loader item: its uri.
package loader;

public class LoadItem {
  public Object uri;
}

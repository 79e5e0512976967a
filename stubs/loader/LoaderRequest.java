// Stand-in for an image loader request: its source and that source's owner.
package loader;

public class LoaderRequest {
  public Source source;

  public static class Source {
    public Object owner;
  }
}

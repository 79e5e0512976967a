// Stand-in for ExoPlayer's parsed manifest: its uri and root element.
package manifest;

public class ParsedManifest {
  public final String baseUri;
  public final String rootElement;

  public ParsedManifest(String baseUri, String rootElement) {
    this.baseUri = baseUri;
    this.rootElement = rootElement;
  }
}

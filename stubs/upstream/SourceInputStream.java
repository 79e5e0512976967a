// Stand-in for ExoPlayer's DataSourceInputStream: a stream over its source.
package upstream;

import java.io.FilterInputStream;
import java.io.InputStream;

public class SourceInputStream extends FilterInputStream {
  public SourceInputStream(InputStream in) {
    super(in);
  }
}

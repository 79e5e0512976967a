// Stand-in for ExoPlayer's ParsingLoadable.Parser.
package app.dispatch;

import android.net.Uri;
import media.ContentParseException;
import upstream.SourceInputStream;

public interface ResponseParser {
  Object parseXml(Uri uri, SourceInputStream input) throws ContentParseException;
}

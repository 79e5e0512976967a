// Stand-in for ExoPlayer's manifest parser: reads up to the root element.
package manifest;

import java.io.IOException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlManifestParser {
  public final String baseUri;

  public XmlManifestParser(String baseUri) {
    this.baseUri = baseUri;
  }

  public Object parse(XmlPullParser parser) throws XmlPullParserException, IOException {
    while (parser.next() != XmlPullParser.START_TAG) {
      if (parser.getEventType() == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("No root element");
    }
    return new ParsedManifest(baseUri, parser.getName());
  }
}

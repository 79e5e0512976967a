// Stand-in for Fresco's CacheKey: whether it holds a uri.
package cachekeys;

import android.net.Uri;

public class UriKey {
    public final Uri uri;

    public UriKey(Uri uri) {
        this.uri = uri;
    }

    public boolean matches(Uri other) {
        return uri.equals(other);
    }
}

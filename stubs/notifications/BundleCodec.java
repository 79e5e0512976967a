// Stand-in for Notifee's ObjectUtils: bundles from marshalled bytes, ints from numbers.
package notifications;

import android.os.Bundle;
import android.os.Parcel;

public final class BundleCodec {
  private BundleCodec() {}

  public static Bundle toBundle(byte[] bytes) {
    Parcel parcel = Parcel.obtain();
    try {
      parcel.unmarshall(bytes, 0, bytes.length);
      parcel.setDataPosition(0);
      return parcel.readBundle(BundleCodec.class.getClassLoader());
    } finally {
      parcel.recycle();
    }
  }

  public static int toInt(Object value) {
    return value instanceof Number ? ((Number) value).intValue() : 0;
  }
}

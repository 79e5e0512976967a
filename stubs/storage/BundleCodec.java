// Stand-in for Notifee's ObjectUtils (notifications.BundleCodec is this class): bundles from
// marshalled bytes through a Parcel (fromBytes, also named toBundle), ints from numbers.
package storage;

import android.os.Bundle;
import android.os.Parcel;

public class BundleCodec {
    protected BundleCodec() {}

    public static Bundle fromBytes(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            return parcel.readBundle(BundleCodec.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
    }

    public static Bundle toBundle(byte[] bytes) {
        return fromBytes(bytes);
    }

    public static int toInt(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }
}

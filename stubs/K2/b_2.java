// Stand-in for androidx.security's EncryptedSharedPreferences (an AAR): opens the named
// preference store with the master key. The values are kept as the platform stores them.
package K2;

import android.content.Context;
import android.content.SharedPreferences;

public final class b_2 {
  private b_2() {}

  public static SharedPreferences a(Context context, String fileName, Object masterKey) {
    if (masterKey == null) throw new IllegalArgumentException("no master key");
    return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
  }
}

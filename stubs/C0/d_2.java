// Stand-in for androidx.security's MasterKey.Builder (an AAR): builds the key that the
// encrypted preferences are opened with. No Keystore here: the key is its alias.
package C0;

import android.content.Context;

public final class d_2 {
  private String scheme;

  public d_2(Context context) {}

  /** Chooses the AES256-GCM key scheme. */
  public void C() {
    scheme = "AES256_GCM";
  }

  /** Builds the master key. */
  public Object g() {
    if (scheme == null) throw new IllegalStateException("key scheme not set");
    return "_androidx_security_master_key_";
  }
}

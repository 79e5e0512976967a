// Stand-in for Tink's EngineWrapper: an engine by algorithm name.
package crypto;

import java.security.NoSuchAlgorithmException;
import javax.crypto.NoSuchPaddingException;

public interface EngineSource {
  Object lookupKey(String algorithm) throws NoSuchAlgorithmException, NoSuchPaddingException;
}

// Stand-in for Tink's engine getInstance call with an optional provider.
package crypto;

import java.security.GeneralSecurityException;
import java.security.Provider;

public interface EngineProvider {
  Object create(String algorithm, Provider provider) throws GeneralSecurityException;
}

// Stand-in for CameraX's Camera2CameraImpl: its metering-repeating session, executor and the
// ids of the use cases attached.
package cameraimpl;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

public class CameraController {
  public MeteringRepeatingSession meteringRepeating;
  public Executor executor;
  public final Set<String> attachedUseCaseIds = new HashSet<>();

  public static String getUseCaseId(MeteringRepeatingSession session) {
    return "MeteringRepeating" + session.hashCode();
  }
}

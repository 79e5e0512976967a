// Stand-in for Camera2CameraImpl's resolver lambdas; kind 3 answers whether the
// metering-repeating use case is attached.
package cameraimpl;

import androidx.concurrent.futures.k;
import androidx.concurrent.futures.l_2;

public class CameraTask implements l_2 {
  public final CameraController camera;
  public final int kind;

  public CameraTask(CameraController camera, int kind) {
    this.camera = camera;
    this.kind = kind;
  }

  @Override
  public Object r(k completer) {
    MeteringRepeatingSession session = camera.meteringRepeating;
    completer.b(session != null && camera.attachedUseCaseIds.contains(CameraController.getUseCaseId(session)));
    return "isMeteringRepeatingAttached";
  }
}

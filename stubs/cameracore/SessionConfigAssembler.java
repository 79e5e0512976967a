// Stand-in for CameraX's SessionConfig.ValidatingBuilder: the error listeners it gathered.
package cameracore;

import java.util.ArrayList;
import java.util.List;

public class SessionConfigAssembler {
  public final List<Object> callbacks = new ArrayList<>();
}

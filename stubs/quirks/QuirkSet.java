// Stand-in for CameraX's Quirks: the quirks found on this device, looked up by class.
package quirks;

import java.util.ArrayList;
import java.util.List;

public class QuirkSet {
  public final List<Object> quirks = new ArrayList<>();

  public Object find(Class<?> quirkClass) {
    for (Object quirk : quirks) {
      if (quirkClass.isInstance(quirk)) return quirk;
    }
    return null;
  }
}

// Stand-in for androidx ActivityResultRegistry under its shrunk name: a = request code to key,
// d = launched keys, e = key to callback, f = parsed pending results, g = pending results;
// a(int, int, Intent) = dispatchResult.
package f;

import android.content.Intent;
import androidx.activity.result.ActivityResult;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class h_2 {
  public final Map<Integer, String> a = new HashMap<>();
  public final ArrayList<String> d = new ArrayList<>();
  public final Map<String, e_2> e = new HashMap<>();
  public final Map<String, Object> f = new HashMap<>();
  public final Map<String, Object> g = new HashMap<>();

  public boolean a(int requestCode, int resultCode, Intent data) {
    String key = a.get(requestCode);
    if (key == null) {
      return false;
    }
    ActivityResult result = new ActivityResult(resultCode, data);
    e_2 info = e.get(key);
    if (info != null && info.a != null && d.remove(key)) {
      info.a.a(result);
    } else {
      f.remove(key);
      g.put(key, result);
    }
    return true;
  }
}

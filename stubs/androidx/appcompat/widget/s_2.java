// Stand-in for Notifee's TimestampTriggerModel under its shrunk name: c = withAlarmManager, set
// when the trigger asks for the alarm manager.
package androidx.appcompat.widget;

import android.os.Bundle;

public class s_2 {
  public final Bundle a;
  public final Object c;

  public s_2(Bundle bundle) {
    a = bundle;
    c = bundle.containsKey("alarmManager");
  }
}

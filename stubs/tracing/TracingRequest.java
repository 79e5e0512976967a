// Stand-in for React Native's perf-monitor controller: its indicator and details.
package tracing;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class TracingRequest {
  public Indicator indicator;
  public Object details;

  // Stand-in for the perf monitor overlay.
  public static class Indicator {
    public Context context;
    public Dialog dialog;
    public View statusIndicator;
    public TextView statusLabel;
    public TextView tooltipLabel;

    public void update(Object details) {}
  }
}

// Stand-in for react-native-webrtc's StringUtils.statsToJSON (under the name the stats callback
// uses): a stats report as the JSON text JavaScript parses, [[id, {timestamp, type, id, ...}], ...].
package com.google.android.gms.internal.mlkit_vision_face_bundled;

import java.util.Map;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

public final class I6_2 {
  private I6_2() {}

  public static String b(RTCStatsReport report) {
    StringBuilder builder = new StringBuilder("[");
    boolean firstKey = true;
    for (Map.Entry<String, RTCStats> entry : report.getStatsMap().entrySet()) {
      if (!firstKey) builder.append(',');
      firstKey = false;
      RTCStats stats = entry.getValue();
      builder.append("[\"").append(entry.getKey()).append("\",{")
          .append("\"timestamp\":").append(stats.getTimestampUs() / 1000.0)
          .append(",\"type\":\"").append(stats.getType())
          .append("\",\"id\":\"").append(stats.getId()).append('"');
      for (Map.Entry<String, Object> member : stats.getMembers().entrySet()) {
        builder.append(",\"").append(member.getKey()).append("\":");
        appendValue(builder, member.getValue());
      }
      builder.append("}]");
    }
    return builder.append(']').toString();
  }

  private static void appendValue(StringBuilder builder, Object value) {
    if (value instanceof Object[]) {
      builder.append('[');
      Object[] items = (Object[]) value;
      for (int i = 0; i < items.length; i++) {
        if (i > 0) builder.append(',');
        appendValue(builder, items[i]);
      }
      builder.append(']');
    } else if (value instanceof String) {
      builder.append('"').append(value).append('"');
    } else {
      builder.append(value);
    }
  }
}

// Stand-in for React Native's DeviceEventManagerModule. Its RCTDeviceEventEmitter is the
// JavaScript side of native events: here each event is kept and printed.
package com.facebook.react.modules.core;

import java.util.ArrayList;
import java.util.List;

public final class DeviceEventManagerModule {
  private DeviceEventManagerModule() {}

  /** The posted lambda of the module's default back press. */
  public static void a(DefaultHardwareBackBtnHandler handler) {
    handler.invokeDefaultOnBackPressed();
  }

  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }

  /** The emitter a ReactContext hands out: records every event name and payload. */
  public static final class EventRecorder implements RCTDeviceEventEmitter {
    private final List<String> names = new ArrayList<>();
    private final List<Object> payloads = new ArrayList<>();

    @Override
    public synchronized void emit(String eventName, Object data) {
      names.add(eventName);
      payloads.add(data);
      System.out.println("[JS event] " + eventName + " " + data);
    }

    /** The payloads emitted under this name, oldest first. */
    public synchronized List<Object> payloadsOf(String eventName) {
      List<Object> out = new ArrayList<>();
      for (int i = 0; i < names.size(); i++) {
        if (names.get(i).equals(eventName)) out.add(payloads.get(i));
      }
      return out;
    }

    public synchronized List<String> names() {
      return new ArrayList<>(names);
    }
  }
}

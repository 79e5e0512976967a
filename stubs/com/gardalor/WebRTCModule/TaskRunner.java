// Stand-in for react-native-webrtc's ThreadUtils (under the name the module's files use): runs
// each task in turn on the module's one executor thread (a daemon, so it never holds the process).
package com.gardalor.WebRTCModule;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskRunner {
  private static final ExecutorService executor =
      Executors.newSingleThreadExecutor(
          runnable -> {
            Thread thread = new Thread(runnable, "WebRTCModule");
            thread.setDaemon(true);
            return thread;
          });

  private TaskRunner() {}

  public static void run(Runnable runnable) {
    executor.execute(runnable);
  }
}

// Stand-in for React Native's HeadlessJsTaskContext.getInstance: one headless task context per
// React context.
package com.google.android.gms.internal.mlkit_vision_face_bundled;

import com.facebook.react.bridge.ReactContext;
import java.util.Map;
import java.util.WeakHashMap;
import jstasks.HeadlessTaskContext;

public final class HeadlessTaskContexts {
  private static final Map<ReactContext, HeadlessTaskContext> contexts = new WeakHashMap<>();

  private HeadlessTaskContexts() {}

  public static synchronized HeadlessTaskContext forContext(ReactContext context) {
    HeadlessTaskContext taskContext = contexts.get(context);
    if (taskContext == null) {
      // Made without the React context, unlike React Native's, whose constructor takes it.
      taskContext = new HeadlessTaskContext();
      contexts.put(context, taskContext);
    }
    return taskContext;
  }
}

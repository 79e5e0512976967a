// Stand-in for React Native's WritableNativeMap: holds its entries in insertion order.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
  private final Map<String, Object> entries = new LinkedHashMap<>();

  @Override public boolean hasKey(String name) { return entries.containsKey(name); }

  @Override public String getString(String name) { return (String) entries.get(name); }

  /**
   * Nested maps and arrays come back as the objects that were put in, unlike React Native, whose
   * toHashMap turns them into HashMap and ArrayList values.
   */
  @Override public HashMap<String, Object> toHashMap() { return new HashMap<>(entries); }

  @Override public void putString(String key, String value) { entries.put(key, value); }

  @Override public void putInt(String key, int value) { entries.put(key, value); }

  @Override public void putDouble(String key, double value) { entries.put(key, value); }

  @Override public void putBoolean(String key, boolean value) { entries.put(key, value); }

  @Override public void putMap(String key, ReadableMap value) { entries.put(key, value); }

  @Override public void putArray(String key, ReadableArray value) { entries.put(key, value); }

  @Override public void putNull(String key) { entries.put(key, null); }

  @Override public String toString() { return entries.toString(); }
}

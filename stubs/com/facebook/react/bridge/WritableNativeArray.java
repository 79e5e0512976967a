// Stand-in for React Native's WritableNativeArray: holds its entries in order.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray implements WritableArray {
    private final ArrayList<Object> entries = new ArrayList<>();

    @Override
    public void pushMap(ReadableMap map) {
        entries.add(map);
    }

    public ArrayList<Object> toArrayList() {
        return new ArrayList<>(entries);
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}

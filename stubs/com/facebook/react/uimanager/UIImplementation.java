// Stand-in for React Native's UIImplementation.
package com.facebook.react.uimanager;

public class UIImplementation {
    public void dispatchViewUpdates(int batchId) {
    }
}

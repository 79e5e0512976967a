// Stand-in for React Native's ReactHostInspectorTarget.
package com.facebook.react.runtime;

public class ReactHostInspectorTarget {
}

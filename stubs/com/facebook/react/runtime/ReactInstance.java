// Stand-in for React Native's ReactInstance: b is its TurboModuleManager.
package com.facebook.react.runtime;

import com.facebook.react.internal.turbomodule.core.TurboModuleManager;

public class ReactInstance {
    public TurboModuleManager b;
}

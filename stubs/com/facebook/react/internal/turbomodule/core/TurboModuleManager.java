// Stand-in for React Native's TurboModuleManager: the eager modules and the module lookup.
package com.facebook.react.internal.turbomodule.core;

import java.util.ArrayList;
import java.util.List;

public class TurboModuleManager {
    public List<String> getEagerInitModuleNames() {
        return new ArrayList<>();
    }

    public Object getModule(String moduleName) {
        return null;
    }
}

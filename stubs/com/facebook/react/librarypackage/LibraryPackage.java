// Base of the stand-ins for the React Native library packages in the app's list whose code is not
// here (Notifee, Firebase, Reanimated, ...): each hands the host its library's module under the
// module's name. The modules do nothing: no app job calls them natively.
package com.facebook.react.librarypackage;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.uimanager.ViewManager;
import java.util.ArrayList;
import java.util.List;

public abstract class LibraryPackage implements ReactPackage {
  private final String[] moduleNames;

  protected LibraryPackage(String... moduleNames) {
    this.moduleNames = moduleNames;
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    for (String name : moduleNames) modules.add(new LibraryModule(reactContext, name));
    return modules;
  }

  @Override
  public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext) {
    return new ArrayList<>();
  }

  /** A library's native module, known to the host by its name. */
  public static final class LibraryModule extends ReactContextBaseJavaModule {
    private final String name;

    LibraryModule(ReactApplicationContext reactContext, String name) {
      super(reactContext);
      this.name = name;
    }

    @Override
    public String getName() {
      return name;
    }
  }
}

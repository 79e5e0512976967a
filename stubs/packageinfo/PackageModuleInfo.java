// Stand-in for the generated ReactModuleInfoProviders of the library packages AppReactPackage
// stands for (one class, the index picks the package): each lists its package's module.
package packageinfo;

import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import java.util.HashMap;
import java.util.Map;

public final class PackageModuleInfo implements ReactModuleInfoProvider {
  public final int index;

  public PackageModuleInfo(int index) {
    this.index = index;
  }

  @Override
  public Map<String, ReactModuleInfo> getReactModuleInfos() {
    Map<String, ReactModuleInfo> infos = new HashMap<>();
    switch (index) {
      case 3: put(infos, "RNCImageCropPicker", "com.reactnative.ivpusic.imagepicker.PickerModule"); break;
      case 4: put(infos, "RNCNetInfo", "com.reactnativecommunity.netinfo.NetInfoModule"); break;
      case 5: put(infos, "ImagePicker", "com.imagepicker.ImagePickerModule"); break;
      case 7: put(infos, "RNCGeolocation", "com.reactnativecommunity.geolocation.RNCGeolocationModule"); break;
      case 9: put(infos, "Worklets", "com.worklets.WorkletsModule"); break;
      case 10: put(infos, "RNCWebViewModule", "com.reactnativecommunity.webview.RNCWebViewModule"); break;
      case 11: put(infos, "RNDocumentPicker", "com.reactnativedocumentpicker.RNDocumentPickerModule"); break;
      case 14: put(infos, "RNSound", "com.zmxv.RNSound.SoundModule"); break;
      case 15: put(infos, "RNPermissions", "com.zoontek.rnpermissions.RNPermissionsModule"); break;
      default: break;
    }
    return infos;
  }

  private static void put(Map<String, ReactModuleInfo> infos, String name, String className) {
    infos.put(name, new ReactModuleInfo(name, className, false, false, false, true));
  }
}

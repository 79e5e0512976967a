/*
 * Serves one React Native native module per instance, chosen by the integer variant fixed at
 * construction. getModule builds a new module only when the requested name matches the variant's
 * own name. createNativeModules lists the picker module eagerly for variant 0 alone, and
 * createViewManagers adds the web view manager for variant 5 alone. Each when falls to its else
 * branch for any variant outside 0 to 8, including negatives.
 */
package app.modules

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.imagepicker.ImagePickerModule
import com.reactnative.ivpusic.imagepicker.PickerModule
import com.reactnativecommunity.geolocation.RNCGeolocationModule
import com.reactnativecommunity.netinfo.NetInfoModule
import com.reactnativecommunity.webview.RNCWebViewManager
import com.reactnativecommunity.webview.RNCWebViewModule
import com.reactnativedocumentpicker.RNDocumentPickerModule
import com.worklets.WorkletsModule
import com.zmxv.RNSound.SoundModule
import com.zoontek.rnpermissions.RNPermissionsModule

class AppReactPackage(val variant: Int) : BaseReactPackage() {
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> =
        if (variant == 0) mutableListOf(PickerModule(reactContext)) else super.createNativeModules(reactContext)

    /**
     * Names are compared exactly, so a variant answers only to its own name: variant 1 asked for
     * "RNCGeolocation" returns null. Each matching call constructs a new module instance.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        when (variant) {
            0 -> if (name == "RNCImageCropPicker") PickerModule(reactContext) else null
            1 -> if (name == "RNCNetInfo") NetInfoModule(reactContext) else null
            2 -> if (name == "ImagePicker") ImagePickerModule(reactContext) else null
            3 -> if (name == "RNCGeolocation") RNCGeolocationModule(reactContext) else null
            4 -> if (name == "Worklets") WorkletsModule(reactContext) else null
            5 -> if (name == "RNCWebViewModule") RNCWebViewModule(reactContext) else null
            6 -> if (name == "RNDocumentPicker") RNDocumentPickerModule(reactContext) else null
            // Variant 7 returns null for every name, though it still gets its own module info
            // provider below.
            7 -> null
            8 -> if (name == "RNSound") SoundModule(reactContext) else null
            else -> if (name == "RNPermissions") RNPermissionsModule(reactContext) else null
        }

    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> =
        if (variant == 5) mutableListOf(RNCWebViewManager()) else super.createViewManagers(reactContext)

    /**
     * Each variant maps to a fixed PackageModuleInfo argument, and the arguments skip values
     * (variant 3 gives 7), so they cannot be found by adding an offset to the variant.
     */
    override fun getReactModuleInfoProvider(): com.facebook.react.module.model.ReactModuleInfoProvider =
        when (variant) {
            0 -> packageinfo.PackageModuleInfo(3)
            1 -> packageinfo.PackageModuleInfo(4)
            2 -> packageinfo.PackageModuleInfo(5)
            3 -> packageinfo.PackageModuleInfo(7)
            4 -> packageinfo.PackageModuleInfo(9)
            5 -> packageinfo.PackageModuleInfo(10)
            6 -> packageinfo.PackageModuleInfo(11)
            7 -> packageinfo.PackageModuleInfo(13)
            8 -> packageinfo.PackageModuleInfo(14)
            else -> packageinfo.PackageModuleInfo(15)
        }
}

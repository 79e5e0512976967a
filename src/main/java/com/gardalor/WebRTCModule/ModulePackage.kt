/*
 * Chooses by variant which native modules and view managers one React package registers. Variant 0
 * gives WebRTCModule with its video view, 1 RNFSManager with no views, and 2 only the gradient
 * view. Variant 3 gives the two video modules plus the ExoPlayer view, 4 the audio recorder
 * module, and any other value the in-call manager without views.
 */
package com.gardalor.WebRTCModule

import com.BV.LinearGradient.LinearGradientManager
import com.brentvatne.exoplayer.ReactExoplayerViewManager
import com.brentvatne.react.VideoDecoderInfoModule
import com.brentvatne.react.VideoManagerModule
import com.dooboolab.audiorecorderplayer.RNAudioRecorderPlayerModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.uimanager.ViewManager
import com.rnfs.RNFSManager
import com.zxcpoiu.incallmanager.InCallManagerModule
import playerconfig.PlayerConfig

import java.util.ArrayList
import java.util.Arrays
import java.util.Collections

/** Provides the native modules and view managers of one bundled package, chosen by [variant]. */
class ModulePackage(@JvmField val variant: Int) : ReactPackage {

    /**
     * Every call builds new module instances bound to the given context.
     */
    override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> = when (variant) {
        0 -> Arrays.asList(*arrayOf<NativeModule>(WebRTCModule(ctx)))
        1 -> {
            val list = ArrayList<NativeModule>()
            list.add(RNFSManager(ctx))
            list
        }
        2 -> Collections.emptyList<NativeModule>()
        3 -> listOf<ReactContextBaseJavaModule>(VideoDecoderInfoModule(ctx), VideoManagerModule(ctx))
        4 -> Arrays.asList(*arrayOf<NativeModule>(RNAudioRecorderPlayerModule(ctx)))
        else -> Collections.singletonList<NativeModule>(InCallManagerModule(ctx))
    }

    override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>> = when (variant) {
        0 -> Arrays.asList<ViewManager<*, *>>(RTCVideoViewManager())
        1 -> Arrays.asList(*arrayOf<ViewManager<*, *>>())
        2 -> Collections.singletonList<ViewManager<*, *>>(LinearGradientManager())
        // The player config gets the same context that createViewManagers receives.
        3 -> listOf(ReactExoplayerViewManager(PlayerConfig(ctx)))
        4 -> emptyList()
        else -> Collections.emptyList<ViewManager<*, *>>()
    }
}

package com.renravo

import com.facebook.react.modules.core.DeviceEventManagerModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app as Android does, under Robolectric: MainApplication from the manifest, then the
 * launcher activity through create, start and resume. Prints what came up.
 * Run with README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
        val context = app.reactHost.currentReactContext!!
        println("Application: ${app.javaClass.name}")
        println("Native modules (${context.nativeModules.size}):")
        context.nativeModules.forEach { (name, module) -> println("  $name -> ${module.javaClass.name}") }
        println("Activity: ${activity.javaClass.name} resumed=${MainActivity.isActivityResumed} " +
            "current=${context.currentActivity === activity} component=${activity.componentName.className}")
        val events = context.getJSModule(DeviceEventManagerModule.EventRecorder::class.java)!!.names()
        println("Events sent to JavaScript: $events")
    }
}

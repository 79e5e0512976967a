package com.renravo

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule.EventRecorder
import io.invertase.firebase.app.ReactNativeFirebaseAppInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** The app as Android starts it: MainApplication from the manifest, MainActivity through its controller. */
class LaunchedApp(val activity: ActivityController<MainActivity>) {
    val app get() = RuntimeEnvironment.getApplication() as MainApplication
    val context: ReactContext get() = app.reactHost.currentReactContext!!
    val events: EventRecorder get() = context.getJSModule(EventRecorder::class.java)!!

    /** The module the host registered under [name], as JavaScript reaches it. */
    @Suppress("UNCHECKED_CAST")
    fun <T> module(name: String): T = context.getNativeModule(name) as T

    /** The app leaves the front: MainActivity pauses and stops. */
    fun background() = apply { activity.pause().stop() }
}

fun launchApp(intent: Intent? = null): LaunchedApp {
    // The host cache is process-wide: drop the one an earlier test's application made.
    F4.b_2.a = null
    // Android creates the manifest's content providers as the app starts; Robolectric leaves it to the test.
    Robolectric.setupContentProvider(ReactNativeFirebaseAppInitProvider::class.java)
    return LaunchedApp(Robolectric.buildActivity(MainActivity::class.java, intent).create().start().resume())
}

fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun posted(tag: String): Notification? =
    (RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .activeNotifications.find { it.tag == tag }?.notification

/*
 * Covers pieces of the WebRTC module that need no React host. Stats callbacks turn an
 * RTCStatsReport into JSON text. A screen track reports its settings and refuses constraints. A
 * screen capture resizes to the display when the device turns.
 */
package com.gardalor.WebRTCModule

import android.app.Activity
import android.content.Intent
import android.util.DisplayMetrics
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeMap
import com.renravo.RecordingPromise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Waits until the module's executor has run every task queued so far. */
internal fun drainTaskRunner() {
    val done = CountDownLatch(1)
    TaskRunner.run { done.countDown() }
    assertTrue(done.await(5, TimeUnit.SECONDS))
}

/** react-native-webrtc's glue: stats, constraints and the screen capture's rotation. */
@RunWith(RobolectricTestRunner::class)
class WebRTCGlueTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val module = WebRTCModule(ReactApplicationContext(RuntimeEnvironment.getApplication()))

    @Test
    fun statsCallbacksResolveTheReportAsJson() {
        // The report timestamp 1500 comes out as 1.5, so it is divided by 1000; timestamp, type
        // and id come first, then the members in their insertion order.
        val report = RTCStatsReport(1500L, mapOf("T1" to RTCStats(1500L, "inbound-rtp", "T1", linkedMapOf<String, Any>("kind" to "video", "packetsLost" to 2L))))
        // Kinds 0, 1 and 2 must all produce the same JSON text for this report.
        for (type in 0..2) {
            val promise = RecordingPromise()
            PromiseStatsCallback(type, promise).onStatsDelivered(report)
            assertEquals("""[["T1",{"timestamp":1.5,"type":"inbound-rtp","id":"T1","kind":"video","packetsLost":2}]]""", promise.value)
        }
    }

    @Test
    fun applyConstraintsResolvesTheSettingsOrRejects() {
        val controller = ScreenTrackParams(activity, 720, 1280, Intent())
        val track = module.getUserMediaImpl.createScreenTrack(controller)

        val resolved = RecordingPromise()
        // accept(null) resolves with the controller's width 720 and height 1280 as given, plus a
        // frame rate of 30.
        PromiseResultCallback(resolved, controller).accept(null)
        assertEquals(mapOf("height" to 1280, "width" to 720, "frameRate" to 30), (resolved.value as WritableNativeMap).toHashMap())
        // A screen track takes no constraints: the capturer's error rejects the promise.
        val rejected = RecordingPromise()
        WebRTCModule.G(module, track.id(), WritableNativeMap(), rejected)
        assertEquals("E_UNKNOWN", rejected.code)
    }

    @Test
    fun screenCaptureTakesTheDisplaySizeAsItTurns() {
        // The 1 by 1 starting size means any size read later must have come from the display.
        val controller = ScreenTrackParams(activity, 1, 1, Intent())

        // Turning to 90 degrees queues work on the runner, which is drained before the capture
        // size is read.
        controller.orientationListener.onOrientationChanged(90)
        drainTaskRunner()

        val metrics = DisplayMetrics().also { activity.windowManager.defaultDisplay.getRealMetrics(it) }
        assertEquals(listOf(metrics.widthPixels, metrics.heightPixels), listOf(controller.captureWidth, controller.captureHeight))
    }

    @Test
    fun stringOrNullPredicateKinds() {
        // Kind 0 accepts strings and rejects other values; kind 1 rejects null and throws
        // ClassCastException on a string, so it casts its argument to a type that a String is not.
        assertTrue(StringOrNullPredicate(0).test("a"))
        assertFalse(StringOrNullPredicate(0).test(1))
        assertFalse(StringOrNullPredicate(1).test(null))
        assertTrue(runCatching { StringOrNullPredicate(1).test("a") }.exceptionOrNull() is ClassCastException)
    }
}

/*
 * Exercises DispatchAdapter, whose constructor takes an integer kind and a target. The kind
 * decides which interface method does real work: building a CMCD request config, filtering
 * subtitle cues, matching a cache key, completing futures, settling WorkManager results, stopping
 * a foreground service, answering WebView permission results, running notifee work types or
 * showing a stored notification. Each test builds the target by hand, wraps it with the kind under
 * test, calls the one method that kind serves and checks the target's side effects. Robolectric
 * supplies the framework, so services, the notification manager and parcels behave as on a device.
 */
package com.gardalor.WebRTCModule

import android.app.NotificationManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.context.AppContext
import app.notifee.core.ForegroundService
import app.notifee.core.Worker
import audio.AudioCapture
import cachekeys.UriKey
import capture.PostCaptureTask
import cmcdprops.CmcdProps
import cmcdrequest.RequestConfigAdapter
import cmcdsource.CmcdHolder
import futures.EmptyResult
import media.MediaEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storage.NotificationRecord
import subtitles.CueCollector
import subtitles.CueEntry
import subtitles.TimedCues
import webview.PermissionChromeClient
import work.Failure
import java.util.UUID
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class DispatchAdapterTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun runsTheCallbackItsKindSelects() {
        // Builds a kind 22 request from props with the given mode and an entry with the given
        // media id; the default id lets most calls vary only the mode.
        fun cmcd(mode: Int, mediaId: String? = "song") =
            DispatchAdapter(22, CmcdHolder().apply { props = CmcdProps().apply { this.mode = mode } })
                .buildRequest(MediaEntry().apply { this.mediaId = mediaId })
        val config = cmcd(1)
        assertEquals(1, config.transmissionMode)
        assertEquals("song", config.contentId)
        // The session id is generated, so only its 36-character length is pinned.
        assertEquals(36, config.sessionId!!.length)
        assertEquals(28, (config.requestConfig as RequestConfigAdapter).kind)
        // Mode 1 comes out as 1 but mode 2 comes out as 0, so the props mode is mapped rather than
        // copied.
        assertEquals(0, cmcd(2).transmissionMode)
        try {
            // A 65-character media id is refused with IllegalArgumentException instead of being
            // shortened.
            cmcd(0, "x".repeat(65))
            throw AssertionError("long content id accepted")
        } catch (expected: IllegalArgumentException) {
        }

        val output = mutableListOf<CueEntry>()
        val collector = object : CueCollector() { override fun output(entry: CueEntry) { output += entry } }
        collector.startLimit = 5000
        // Each group spans the ten units before end and has no cues, so end 4999 starts at 4989
        // and end 5000 starts at 4990.
        fun cue(end: Long) = DispatchAdapter(18, collector).accept(TimedCues().apply { startTime = end - 10; endTime = end; cues = listOf() })
        cue(4999)
        cue(5000)
        // The collector keeps both groups, but output receives only the one whose end reached
        // startLimit 5000.
        assertEquals(listOf(4989L, 4990L), collector.entries.map { it.startTime })
        assertEquals(listOf(4990L), output.map { it.startTime })

        val uri = Uri.parse("https://cdn/a.png")
        // As a predicate, kind 0 matches a UriKey only when it wraps the same Uri the adapter was
        // built with.
        assertTrue(DispatchAdapter(0, uri).test(UriKey(uri)))
        assertFalse(DispatchAdapter(0, uri).test(UriKey(Uri.parse("https://cdn/b.png"))))
        var finished = 0
        val post = PostCaptureTask().apply { pipeline.captureControl = object : PostCaptureTask.CaptureControl() { override fun finishCapture() { finished++ } } }
        // getFuture runs the adapter as its resolver at once, so by the asserts finishCapture has
        // run once and the future is done with null.
        val posted = CallbackToFutureAdapter.getFuture(DispatchAdapter(30, post))
        assertEquals(1, finished)
        assertTrue(posted.isDone)
        assertNull(posted.get())
        // Kind 6 completes through the audio capture's executor; a direct executor makes that
        // happen before isDone is read.
        assertTrue(CallbackToFutureAdapter.getFuture(DispatchAdapter(6, AudioCapture().apply { executor = Executor { it.run() } })).isDone)
    }

    @Test
    fun blockStateWorkEndsOrForegroundServiceStops() {
        // Kind 12 turns onComplete into a WorkManager result: an error gives Failure and no error
        // gives Success.
        val failed = CallbackToFutureAdapter.getFuture<Any?> { DispatchAdapter(12, it).onComplete(Exception("no"), null) }
        val ok = CallbackToFutureAdapter.getFuture<Any?> { DispatchAdapter(12, it).onComplete(null, null) }
        assertTrue(failed.get() is Failure)
        assertTrue(ok.get() is ListenableWorker.Success)

        val service = Robolectric.setupService(ForegroundService::class.java)
        service.startForeground(1, android.app.Notification())
        // q and X are primed with other values so the asserts below can show that kind 13 resets
        // them as well as ending the foreground state.
        ForegroundService.q = "n1"
        ForegroundService.X = 5
        DispatchAdapter(13, service).onComplete(null, null)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertNull(ForegroundService.q)
        assertEquals(-1, ForegroundService.X)
    }

    @Test
    fun webViewGetsEachGrantOnceAndPendingOnesAreAskedAgain() {
        val location = mutableListOf<List<Any?>>()
        val grants = mutableListOf<List<String>>()
        val request = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.EMPTY
            override fun getResources(): Array<String> = arrayOf()
            override fun grant(resources: Array<String>) { grants += resources.toList() }
            override fun deny() {}
        }
        val asked = mutableListOf<List<String>>()
        val client = object : PermissionChromeClient() { override fun requestPermissions(permissions: List<String>) { asked += permissions } }
        client.geolocationCallback = GeolocationPermissions.Callback { origin, allow, retain -> location += listOf(origin, allow, retain) }
        client.geolocationOrigin = "https://map"
        client.grantedPermissions = mutableListOf()
        client.permissionRequest = request
        client.permissionsRequestShown = true

        // Results are 0 (granted) for fine location and audio and -1 (denied) for camera. Location
        // reaches the geolocation callback as allowed and not retained. Audio is granted to the
        // WebView as AUDIO_CAPTURE, and the denied camera grants nothing.
        val done = DispatchAdapter(0, client).onRequestPermissionsResult(1,
            arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.RECORD_AUDIO", "android.permission.CAMERA"),
            intArrayOf(0, 0, -1))
        assertTrue(done)
        assertFalse(client.permissionsRequestShown)
        assertEquals(listOf(listOf("https://map", true, false)), location)
        // The callback and the request are cleared once used, and the test name ties this to each
        // grant arriving once.
        assertNull(client.geolocationCallback)
        assertEquals(listOf(listOf("android.webkit.resource.AUDIO_CAPTURE")), grants)
        assertNull(client.permissionRequest)

        // While permissions are pending, a result asks for them again and returns false, and the
        // WebView receives no second grant.
        client.pendingPermissions = listOf("android.permission.CAMERA")
        assertFalse(DispatchAdapter(0, client).onRequestPermissionsResult(1, arrayOf("android.permission.CAMERA"), intArrayOf(0)))
        assertEquals(listOf(listOf("android.permission.CAMERA")), asked)
        assertEquals(1, grants.size)
    }

    @Test
    fun notifeeWorkerRunsItsWorkTypeAndEndsUnknownOnes() {
        AppContext.context = app
        // Builds a worker from the given input pairs with a direct executor and starts it through
        // kind 14, returning both so the test can inspect each.
        fun start(vararg input: Pair<String, Any>): Pair<Worker, androidx.concurrent.futures.n_2> {
            val worker = Worker().apply { X = WorkerParameters(UUID.randomUUID(), Data(mapOf(*input)), Executor { it.run() }) }
            return worker to CallbackToFutureAdapter.getFuture(DispatchAdapter(14, worker))
        }
        val (worker, none) = start()
        assertTrue(none.get() is ListenableWorker.Success)
        assertTrue(worker.m0 is CallbackToFutureAdapter.Completer<*>)
        // A missing or unknown workType still settles with Success rather than staying pending.
        assertTrue(start("workType" to "other").second.get() is ListenableWorker.Success)
        val blockState = "app.notifee.core.BlockStateBroadcastReceiver.WORKER"
        // Block-state work with types 7, 4 and 5 (the last with a channel or group id) must settle
        // with Success.
        assertTrue(start("workType" to blockState, "type" to 7).second.get() is ListenableWorker.Success)
        assertTrue(start("workType" to blockState, "type" to 4).second.get() is ListenableWorker.Success)
        assertTrue(start("workType" to blockState, "type" to 5, "channelOrGroupId" to "calls").second.get() is ListenableWorker.Success)
        val trigger = start("workType" to "app.notifee.core.NotificationManager.TRIGGER", "id" to "t1").second
        assertTrue(trigger.get() is ListenableWorker.Success)
    }

    @Test
    fun scheduledWorkNeedsTheStoredNotification() {
        AppContext.context = app
        // Kind 0 with an id returns EmptyResult.NONE for a null record and for a record whose byte
        // fields are unset.
        assertSame(EmptyResult.NONE, DispatchAdapter(0, "e1").apply(null))
        assertSame(EmptyResult.NONE, DispatchAdapter(0, "e1").apply(NotificationRecord()))
        // Marshals a bundle through a Parcel into the byte form the record stores, recycling the
        // parcel once the bytes are copied out.
        fun bytes(bundle: Bundle): ByteArray {
            val parcel = Parcel.obtain()
            parcel.writeBundle(bundle)
            return parcel.marshall().also { parcel.recycle() }
        }
        val record = NotificationRecord().apply {
            notificationBytes = bytes(Bundle().apply { putString("id", "n1") })
            extrasBytes = bytes(Bundle())
        }
        val shown = DispatchAdapter(0, "e1").apply(record)
        assertTrue(shown.isDone)
        assertNull(shown.get())
        // The notification is posted under the hash code of its id string, and the original bundle
        // is kept under the notifee.notification extra.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(null, "n1".hashCode())
        assertEquals("n1", posted.extras.getBundle("notifee.notification")!!.getString("id"))
    }
}

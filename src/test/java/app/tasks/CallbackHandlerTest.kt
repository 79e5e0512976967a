/*
 * Drives CallbackHandler, which pairs an integer kind, or a chosen constructor, with a target and
 * an argument, and runs the selected step through apply, onComplete, execute, onUpdate, r or
 * createSteps. Tests cover camera capture sessions and surfaces, picture requests, notification
 * posting, the GL input format, and the event store's batch loading, cleanup and drop records.
 * Many steps return TaskResult futures, so failureOf unwraps the ExecutionException thrown by
 * get() to reach the cause a test checks.
 */
package app.tasks

import android.app.NotificationManager
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.os.PowerManager
import androidx.concurrent.futures.k
import androidx.concurrent.futures.n_2
import androidx.work.ListenableWorker
import app.bus.EventBus
import app.camera.CaptureRequestSink
import app.camera.ImageConfig
import app.camera.OptionsContainer
import app.camera.SurfaceClosedException
import app.camera2.CameraSessionHolder
import app.camera2.CaptureSession
import app.camera2.Releasable
import app.capture.CameraConfig
import app.capture.CameraTarget
import app.concurrent.EmptyResult
import app.concurrent.TaskResult
import app.context.AppContext
import app.dispatch.CameraSession
import app.dispatch.CaptureSessionConfig
import app.dispatch.FrameResource
import app.dispatch.FrameSpec
import app.dispatch.SurfaceRequestState
import app.eventstore.EventRecord
import app.eventstore.EventStore
import app.executors.BundleCallback
import app.gl.GlRenderer
import app.gl.RenderState
import app.glutil.FrameFormat
import app.ids.CameraId
import app.notifee.core.event.NotificationEvent
import app.notifee.core.model.NotificationModel
import app.notify.NotificationBuilder
import app.payload.PayloadType
import app.preview.CaptureResultCallback
import app.preview.CaptureSessionFactory
import app.priority.Priority
import app.provider.PassthroughState
import app.provider.ProviderChain
import app.request.EventRequest
import app.request.EventResult
import app.scheduling.EventTaskHolder
import app.cached.CachedStep
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class CallbackHandlerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A result that completes normally fails the test through the AssertionError, and a failed one
     * yields its cause.
     */
    private fun failureOf(result: TaskResult): Throwable =
        try { result.get(); throw AssertionError("no failure") } catch (e: ExecutionException) { e.cause!! }

    @Test
    fun applyRunsTheStepItsKindSelects() {
        // default: the capture session's surfaces, by index
        val surfaces = arrayListOf(FrameResource(), FrameResource())
        fun surfacesDone(results: List<Any?>) = CallbackHandler(5, CaptureSession(), surfaces).apply(results)
        // Kind 5 fails an empty result list with IllegalArgumentException.
        assertTrue(failureOf(surfacesDone(emptyList())) is IllegalArgumentException)
        // A null at index 1 fails with SurfaceClosedException naming surfaces[1], the surface at
        // the same index.
        assertSame(surfaces[1], (failureOf(surfacesDone(listOf("s0", null))) as SurfaceClosedException).surface)
        // When every result is present, the list passes through unchanged.
        assertEquals(listOf("s0", "s1"), surfacesDone(listOf("s0", "s1")).get())

        // 25: the releasable, then the surface, then the release's result
        val steps = mutableListOf<String>()
        val released = EmptyResult.INSTANCE
        val releasable = object : Releasable() {
            override fun close() { steps += "close" }
            override fun release(): TaskResult { steps += "release"; return released }
        }
        val surface = FrameResource()
        // Kind 25 closes the releasable before releasing it, closes the surface, and returns the
        // release's own result.
        assertSame(released, CallbackHandler(25, releasable, surface).apply(null))
        assertEquals(listOf("close", "release"), steps)
        assertTrue(surface.closed)

        // 27: the session's future under a timeout
        val frame = k()
        val input = n_2(frame.future)
        // Kind 27 times the input future on the holder's scheduler; since frame.b("frame") runs
        // before any timeout, the timed result yields "frame".
        val timed = CallbackHandler(27, CameraSessionHolder().apply { scheduler = Executors.newSingleThreadScheduledExecutor() }, input).apply(null)
        frame.b("frame")
        assertEquals("frame", timed.get())

        // createSteps: the cached step when the registry has the camera
        val chain = ProviderChain()
        val cached = CameraId()
        chain.registry.steps[cached] = "step"
        // A camera found in the registry gets its step wrapped in a CachedStep, while an unknown
        // camera gets a PassthroughState.
        assertEquals("step", (CallbackHandler(0, chain, cached).createSteps().single() as CachedStep).cached)
        assertTrue(CallbackHandler(0, chain, CameraId()).createSteps().single() is PassthroughState)

        // 22: the waiting callback is listed before the requests go out
        val waiting = arrayListOf<Any>()
        val sink = object : CaptureSessionConfig(), CaptureRequestSink {
            // The sink checks at request time that the callback is already listed in waiting,
            // which fixes the order of the two steps.
            override fun postImageRequests(executor: Executor, callback: CaptureResultCallback) { assertEquals(listOf(callback), waiting) }
        }
        val completer = k()
        // r returns the label waitForCaptureResult and leaves the completer on the single listed
        // callback.
        assertEquals("waitForCaptureResult", CallbackHandler(CaptureSessionFactory(), sink, waiting).r(completer))
        assertSame(completer, (waiting.single() as CaptureResultCallback).completer)
    }

    @Test
    fun pictureNeedsAReadyPipelineAndAQualityValue() {
        val session = CameraSession().apply { target = CameraTarget() }
        val config = CameraConfig().apply { this.session = session }
        val options = OptionsContainer.create()
        // When the pipeline is not ready, kind 13 fails the result with this message rather than
        // throwing.
        val notReady = CallbackHandler(13, config, arrayListOf(ImageConfig(options))).apply(null)
        assertEquals("Failed to take picture: pipeline is not ready.", failureOf(notReady).message)

        // An explicit null quality throws NullPointerException from apply itself instead of
        // failing the result.
        options.insertOption(ImageConfig.QUALITY_OPTION, null)
        try {
            CallbackHandler(13, config, arrayListOf(ImageConfig(options))).apply(null)
            throw AssertionError("explicit null quality accepted")
        } catch (expected: NullPointerException) {
        }
    }

    @Test
    fun notifeeNotificationIsPostedOrHandedToTheForegroundService() {
        AppContext.context = app
        fun model(foreground: Boolean) = NotificationModel(Bundle().apply {
            putString("id", "n1")
            putBundle("android", Bundle().apply {
                putBoolean("loopSound", true)
                putIntArray("flags", intArrayOf(16))
                putString("tag", "chat")
                putBoolean("asForegroundService", foreground)
                putBoolean("lightUpScreen", true)
            })
        })
        val trigger = Bundle().apply { putString("type", "timestamp") }
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)

        // Without asForegroundService, kind 21 posts the notification and returns
        // EmptyResult.INSTANCE.
        assertSame(EmptyResult.INSTANCE, CallbackHandler(21, model(false), trigger).apply(NotificationBuilder(app, "calls")))
        // With the device non-interactive and lightUpScreen set, a wake lock is held right after
        // posting and released once 10001 ms have passed.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        ShadowSystemClock.advanceBy(Duration.ofMillis(10_001))
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification is posted under the android tag and the hash code of the id.
        val posted = shadowOf(nm).getNotification("chat", "n1".hashCode())
        // Both bits 4 and 16 must be set; 16 is the flag listed in the model.
        assertEquals(4 or 16, posted.flags and (4 or 16))
        // The model and trigger bundles travel in the notification's extras.
        assertEquals("n1", posted.extras.getBundle("notifee.notification")!!.getString("id"))
        assertEquals("timestamp", posted.extras.getBundle("notifee.trigger")!!.getString("type"))
        // The last event posted to the bus is a NotificationEvent of type 3.
        assertEquals(3, (EventBus.posted.last() as NotificationEvent).type)

        // With asForegroundService true, a START intent carrying the id's hashCode goes to the
        // foreground service, and no second notification is posted.
        CallbackHandler(21, model(true), null).apply(NotificationBuilder(app, "calls"))
        val started = shadowOf(app).nextStartedService
        assertEquals("app.notifee.core.ForegroundService.START", started.action)
        assertEquals("n1".hashCode(), started.getIntExtra("hashCode", 0))
        assertEquals(1, shadowOf(nm).allNotifications.size)
    }

    @Test
    fun glFormatIsReappliedOnlyWhenItChanges() {
        var applied = 0
        val renderer = GlRenderer()
        renderer.state = object : RenderState() { override fun applyFormat(config: Any?) { applied++ } }
        val request = SurfaceRequestState().apply { config.yuvSupported = true }
        val handler = CallbackHandler(0, renderer, request)
        val yuv = FrameSpec().apply { yuvFormat = true }
        try {
            // Before the renderer is initialized, onUpdate throws IllegalStateException.
            handler.onUpdate(yuv)
            throw AssertionError("uninitialized renderer accepted")
        } catch (expected: IllegalStateException) {
        }
        // Marking the renderer initialized and making the current thread its GL thread lets
        // updates run here.
        renderer.state.initialized.set(true)
        renderer.state.glThread = Thread.currentThread()
        handler.onUpdate(yuv)
        // A repeated update with the same YUV spec changes nothing, so applyFormat has run only
        // once.
        handler.onUpdate(yuv)
        assertEquals(FrameFormat.YUV, renderer.state.inputFormat)
        assertEquals(1, applied)
        request.config.yuvSupported = false
        // Once the request no longer supports YUV, the same spec gives DEFAULT and applyFormat
        // runs again.
        handler.onUpdate(yuv)
        assertEquals(FrameFormat.DEFAULT, renderer.state.inputFormat)
        assertEquals(2, applied)
    }

    @Test
    fun eventBatchIsFilledFromOtherPrioritiesAndGetsItsMetadata() {
        val db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE event_metadata (event_id INTEGER, name TEXT, value TEXT)")
        // Metadata exists for events 1 and 3; event 9 is never loaded, so its row is not used.
        db.execSQL("INSERT INTO event_metadata VALUES (1, 'a', 'x'), (3, 'b', 'y'), (9, 'c', 'z')")
        val byPriority = mapOf(Priority.DEFAULT to listOf(1L, 2L), Priority.VERY_LOW to listOf(3L, 4L), Priority.HIGHEST to listOf(5L))
        val asked = mutableListOf<EventRequest>()
        val store = object : EventStore() {
            override fun loadEvents(db: SQLiteDatabase, request: EventRequest, limit: Int): ArrayList<Any> {
                asked += request
                // The fake store serves up to limit ids for the request's priority, each wrapped
                // in an EventRecord.
                return ArrayList(byPriority.getValue(request.priority).take(limit).map { EventRecord(it, request, EventResult()) })
            }
        }
        store.config.batchSize = 3
        val request = EventRequest().apply { priority = Priority.DEFAULT; backendName = "cct"; extras = "x" }

        @Suppress("UNCHECKED_CAST")
        val records = CallbackHandler(0, store, request).applyTo(db) as List<EventRecord>
        assertEquals(listOf(1L, 2L, 3L), records.map { it.id })
        assertEquals(listOf(Priority.DEFAULT, Priority.VERY_LOW), asked.map { it.priority })
        assertEquals("cct", asked[1].backendName)
        assertEquals("x", asked[1].extras)
        assertEquals(mapOf("a" to "x"), records[0].event.metadata)
        // Event 2 has no metadata row, so its map is empty.
        assertTrue(records[1].event.metadata.isEmpty())
        assertEquals(mapOf("b" to "y"), records[2].event.metadata)
    }

    @Test
    fun eventCleanupDeletesGivenIdsAndRecordsDrops() {
        val db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE events (_id INTEGER)")
        db.execSQL("INSERT INTO events VALUES (1), (2), (3)")
        val drops = mutableListOf<Any>()
        val store = object : EventStore() {
            override fun recordDrop(count: Long, reason: PayloadType, logSource: String) { drops.addAll(listOf(count, reason, logSource)) }
        }
        store.database = db
        val holder = EventTaskHolder().apply { this.store = store; log = store }
        // Kind 7 with an empty list deletes nothing, and with 1 and 3 it leaves only row 2.
        CallbackHandler(7, holder, emptyList<Long>()).execute()
        CallbackHandler(7, holder, listOf(1L, 3L)).execute()
        db.rawQuery("SELECT _id FROM events", null).use { assertTrue(it.moveToNext()); assertEquals(2, it.getInt(0)); assertFalse(it.moveToNext()) }

        // Kind 8 records each map entry as a drop, here count 2 as a Long with reason
        // INVALID_PAYLOD and log source fcm.
        CallbackHandler(8, holder, hashMapOf("fcm" to 2)).execute()
        assertEquals(listOf(2L, PayloadType.INVALID_PAYLOD, "fcm"), drops)
    }

    @Test
    fun blockStateLookupFailureEndsTheWorkElseTheBundleGoesOn() {
        val completer = k()
        val future = completer.future
        val bundles = mutableListOf<Bundle?>()
        val callback = object : BundleCallback(completer, false, 5) { override fun onBundle(bundle: Bundle?) { bundles += bundle } }
        val channel = Bundle()
        // Kind 19 with no error hands the bundle to onBundle and leaves the future pending.
        CallbackHandler(19, completer, callback).onComplete(null, channel)
        assertEquals(listOf(channel), bundles)
        assertFalse(future.isDone)
        // With an error, the work completes with Success, and onBundle is not called.
        CallbackHandler(19, completer, callback).onComplete(Exception("no channel"), null)
        assertTrue(future.get() is ListenableWorker.Success)
        assertEquals(1, bundles.size)
    }
}

/*
 * Tests DispatchRunnable, a Runnable whose integer kind chooses what run does to its target. It
 * also covers the module's screen-share consent path and renegotiation events. The screen-share
 * test feeds a result to ActivityResultHandler, waits on the task runner and reads the stream map
 * the promise resolved with, then checks DispatchAdapter's failure and track-adding callbacks. The
 * other tests cover a one-shot runnable, audio source state, starting an activity, flushing UI
 * batches, a database write that ends its transaction even on failure, and a constraint-tracking
 * worker with no usable delegate.
 */
package com.gardalor.WebRTCModule

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.workers.ConstraintTrackingWorker
import app.context.AppContext
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.UIImplementation
import com.renravo.RecordingPromise
import com.facebook.react.uimanager.UIManagerModule
import database.Database
import database.StatementPool
import entries.Entry
import futures.Cancelled
import holders.Wrapper
import media.AudioSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storage.EntryHolder
import support.RunnableHolder
import work.Failure
import workmodel.Pool
import java.util.UUID

/**
 * A worker the constraint-tracking worker can create by class name; its startWork throws
 * AssertionError, so the tests rely only on it being created.
 */
class SyncWorker(context: Context, params: WorkerParameters) : ListenableWorker() {
    override fun startWork() = throw AssertionError("started without a work spec")
}

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun screenShareConsentResolvesTheRequestWithTheScreenTrack() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val react = ReactApplicationContext(app).apply { setCurrentActivity(activity) }
        val request = WebRTCModule(react).getUserMediaImpl
        val promise = RecordingPromise()
        request.promise = promise
        // A RESULT_OK for the screen-share request code starts a capture; the promise is awaited
        // and the runner drained before the track is read.
        ActivityResultHandler(0, request).onActivityResult(activity, ScreenShareRequest.requestCode, Activity.RESULT_OK, Intent())
        val result = (promise.await().value as ReadableMap).toHashMap()
        drainTaskRunner()
        assertTrue(result["streamId"] is String)
        assertEquals("video", (result["track"] as ReadableMap).toHashMap()["kind"])
        assertNull(request.promise)
        assertNull(request.intent)

        val empty = RecordingPromise()
        request.promise = empty
        // Kind 1 rejects the waiting promise with E_UNKNOWN when onResult gets an empty track
        // list, instead of resolving an empty stream.
        DispatchAdapter(1, request).onResult("s1", ArrayList<Any>())
        assertEquals("E_UNKNOWN", empty.await().code)

        val got = mutableListOf<Any?>()
        val track = request.createScreenTrack(ScreenTrackParams(activity, 720, 1280, Intent()))
        // Kind 0 passes addTracks' result to a React callback as a stream id string, then a native
        // array with one entry per added track.
        request.addTracks(arrayOf(track), DispatchAdapter(0, Callback { args -> got.addAll(args) }))
        assertTrue(got[0] is String)
        assertEquals(1, (got[1] as WritableNativeArray).toArrayList().size)
    }

    @Test
    fun renegotiationIsSentToJavaScriptWithTheConnectionId() {
        val react = ReactApplicationContext(app)
        // The runner is drained before events are read, so any emission it queued has run; pcId
        // must be the 7 given here.
        PeerConnectionObserver(WebRTCModule(react), 7).onRenegotiationNeeded()
        drainTaskRunner()
        val events = react.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java) as DeviceEventManagerModule.EventRecorder
        assertEquals(7, (events.payloadsOf("peerConnectionOnRenegotiationNeeded").single() as ReadableMap).toHashMap()["pcId"])
    }

    @Test
    fun runsTheActionItsKindSelects() {
        var ran = 0
        val holder = RunnableHolder().apply { task = Runnable { ran++ } }
        // Kind 14 runs the held task on the first run and clears it, so a second run finds nothing
        // to run.
        DispatchRunnable(14, holder).run()
        DispatchRunnable(14, holder).run()
        assertEquals(1, ran)
        assertNull(holder.task)

        val steps = mutableListOf<String>()
        fun source(state: Int) = object : AudioSource() {
            override fun setState(state: Int) { steps += "state$state"; super.setState(state) }
            override fun release() { steps += "release" }
            override fun flush() { steps += "flush" }
        }.apply { this.state = state }
        // Only the source in state 1 records steps, a state change and then release; the source in
        // state 2 is left as it is.
        DispatchRunnable(16, source(1)).run()
        DispatchRunnable(16, source(2)).run()
        assertEquals(listOf("state1", "release"), steps)
        val paused = source(0)
        // Kind 18 reaches the source through a Wrapper: a source in state 0 is marked paused, and
        // one in state 2 is flushed.
        DispatchRunnable(18, Wrapper().apply { this.source = paused }).run()
        DispatchRunnable(18, Wrapper().apply { this.source = source(2) }).run()
        assertTrue(paused.paused)
        assertEquals(listOf("state1", "release", "flush"), steps)

        AppContext.context = app
        // Kind 21 starts the intent from the application context, and starting an activity from
        // outside an activity requires FLAG_ACTIVITY_NEW_TASK.
        val open = Intent("com.renravo.OPEN").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        DispatchRunnable(21, open).run()
        assertSame(open, shadowOf(app).nextStartedActivity)

        val batches = mutableListOf<Int>()
        val ui = object : UIManagerModule() {
            override fun getUIImplementation() = object : UIImplementation() { override fun dispatchViewUpdates(batchId: Int) { batches += batchId } }
        }
        // Kind 40 asks the UI implementation to dispatch view updates with batch id -1.
        DispatchRunnable(40, ui).run()
        assertEquals(listOf(-1), batches)
    }

    @Test
    fun databaseWriteAlwaysEndsAndReturnsTheStatement() {
        val steps = mutableListOf<String>()
        var fail = false
        val db = object : Database() {
            override fun open() { steps += "open" }
            override fun begin() { steps += "begin" }
            override fun commit() { steps += "commit" }
            override fun end() { steps += "end" }
        }
        val pool = object : Pool() {
            override fun acquire() = object : StatementPool.Statement() { override fun execute() { steps += "execute"; if (fail) throw IllegalStateException("disk") } }
            override fun release(statement: StatementPool.Statement) { steps += "release" }
        }
        // The same runnable is used for both writes, and each run records its own open, statement
        // acquire and release.
        val write = DispatchRunnable(25, EntryHolder().apply { value = Entry().apply { database = db; this.pool = pool } })
        write.run()
        assertEquals(listOf("open", "begin", "execute", "commit", "end", "release"), steps)
        steps.clear()
        fail = true
        try {
            write.run()
            throw AssertionError("failed write passed")
        } catch (expected: IllegalStateException) {
        }
        // When execute throws, commit is skipped but end and release still run before the
        // exception leaves run.
        assertEquals(listOf("open", "begin", "execute", "end", "release"), steps)
    }

    @Test
    fun constraintWorkerFailsWithoutADelegateAndLeavesACancelledFuture() {
        // Builds a constraint-tracking worker whose input names the delegate class, or names none
        // when className is null, with Runnable::run as its executor.
        fun worker(className: String?) = ConstraintTrackingWorker().apply {
            val params = WorkerParameters(UUID.randomUUID(), Data(if (className == null) mapOf() else mapOf(
                "androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME" to className)), Runnable::run)
            X = params
            m0 = params
            q = app
        }
        // A future that is already cancelled is not overwritten by kind 20.
        val cancelled = worker("com.example.Sync").apply { future.value = Cancelled() }
        DispatchRunnable(20, cancelled).run()
        assertTrue(cancelled.future.value is Cancelled)

        val unnamed = worker(null)
        DispatchRunnable(20, unnamed).run()
        assertTrue(unnamed.future.value is Failure)
        val unknown = worker("com.example.Sync")
        DispatchRunnable(20, unknown).run()
        assertTrue(unknown.future.value is Failure)
        // A class name that cannot be loaded ends in Failure with no delegate kept.
        assertNull(unknown.delegate)
        val named = worker(SyncWorker::class.java.name)
        DispatchRunnable(20, named).run()
        // A loadable delegate is created, yet this run still settles with Failure.
        assertTrue(named.delegate is SyncWorker)
        assertTrue(named.future.value is Failure)
    }
}

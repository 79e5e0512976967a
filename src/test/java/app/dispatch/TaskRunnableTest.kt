/*
 * Drives TaskRunnable, whose first constructor argument is an opcode that chooses what run() does
 * with the target and argument after it. The shared fixture chains CaptureOwner to CaptureState to
 * CaptureCallbacks. The executor of CaptureCallbacks records each Runnable and runs it at once, so
 * app callbacks arrive in events in call order and the last submitted task can still be inspected.
 * The remaining tests each build one target by hand and check a single opcode: camera shutdown,
 * observed values, owner release, surface termination, session preacquisition and the tracing
 * indicator.
 */
package app.dispatch

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.os.HandlerThread
import android.view.View
import android.widget.TextView
import androidx.concurrent.futures.k
import app.dispatch2.CameraTarget
import app.tasks.ImageSaveTask
import camera.Consumer
import camera.DeferrableSurface
import camera.ObserverRegistry
import camera.ResultHolder
import camera.ResultValue
import capture.CaptureCallbacks
import capture.CaptureOwner
import capture.CaptureState
import com.facebook.react.devsupport.inspector.TracingState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class TaskRunnableTest {
    /**
     * Holds every argument the app callbacks or consumers receive, plus a close marker, in arrival
     * order.
     */
    private val events = mutableListOf<Any?>()
    private val posted = mutableListOf<Runnable>()
    private val callbacks = CaptureCallbacks().apply {
        // Runs each task inline, so the callbacks have happened by the time run() returns, and
        // keeps the task in posted.
        executor = Executor { posted += it; it.run() }
        callback = object : CaptureCallbacks.Callback {
            override fun onPostviewBitmapAvailable(bitmap: Bitmap?) { events += bitmap }
            override fun onImageSaved(result: SavedResult?) { events += result }
            override fun onError(error: ImageCaptureError?) { events += error }
        }
    }
    private val state = CaptureState().apply { this.callbacks = this@TaskRunnableTest.callbacks }
    /**
     * Opcodes that take owner reach the app callback through captureState and then callbacks.
     */
    private val owner = CaptureOwner().apply { captureState = state }

    @Test
    fun captureResultsReachTheAppCallbackOnItsExecutor() {
        // The capture result is completed first to meet the rule the next test shows: without it,
        // opcode 14 throws.
        state.captureResult.future.complete(null)
        val saved = SavedResult()
        // Opcode 14 delivers the saved result and marks the state complete; opcodes 15 and 16 then
        // deliver a bitmap and an error.
        TaskRunnable(14, owner, saved).run()
        assertTrue(state.complete)
        val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        TaskRunnable(15, owner, bitmap).run()
        val error = ImageCaptureError("failed", null)
        TaskRunnable(16, owner, error).run()
        val image = ImageProxy { events += "closed" }
        // Opcode 13 does not add to events; it submits an ImageSaveTask that holds the image.
        TaskRunnable(13, owner, image).run()

        assertEquals(listOf(saved, bitmap, error), events)
        assertSame(image, (posted.last() as ImageSaveTask).image)

        // Once the state is aborted, opcode 13 closes the image instead of saving it and opcode 14
        // delivers nothing, so only the close marker is added.
        state.aborted = true
        TaskRunnable(13, owner, image).run()
        TaskRunnable(14, owner, saved).run()
        assertEquals(listOf(saved, bitmap, error, "closed"), events)
    }

    @Test
    fun captureRulesRefuseAResultBeforeTheImageAndAnErrorWithoutCallback() {
        // The fresh fixture's capture result is not complete, so the final result is refused and
        // complete stays false.
        assertEquals("onImageCaptured() must be called before onFinalResult()",
            assertThrows(IllegalStateException::class.java) { TaskRunnable(14, owner, SavedResult()).run() }.message)
        assertFalse(state.complete)
        // With no app callback set, opcode 18 returns normally, but opcode 20 after it fails with
        // the single-callback message.
        callbacks.callback = null
        TaskRunnable(18, callbacks, null).run()
        assertEquals("One and only one callback is allowed.",
            assertThrows(IllegalStateException::class.java) { TaskRunnable(20, callbacks, null).run() }.message)
    }

    @Test
    fun cameraShutdownClearsTheStoreStopsTheExecutorAndThenCompletes() {
        val initializer = CameraInitializer()
        val executor = ShutdownExecutor()
        initializer.executor = executor
        initializer.handlerThread = HandlerThread("camera").apply { start() }
        // One active item and a count of 2 are set so that the asserts can see the store emptied
        // and the count brought to 0.
        initializer.cameraController.store.apply { activeItems["0"] = Any(); pendingItems += Any(); count = 2 }
        val completer = k()

        // Opcode 1 clears the store, resets the state registry, shuts the executor down, quits the
        // handler thread and completes the future.
        TaskRunnable(1, initializer, completer).run()

        assertTrue(initializer.cameraController.store.activeItems.isEmpty())
        assertEquals(0, initializer.cameraController.store.count)
        assertTrue(initializer.cameraController.stateRegistry.reset)
        assertTrue(executor.delegate.isShutdown)
        // join waits at most five seconds for the thread to end after the quit.
        initializer.handlerThread.join(5000)
        assertFalse(initializer.handlerThread.isAlive)
        assertTrue(completer.future.isDone)
    }

    @Test
    fun observedValuesAndFailuresReachTheConsumer() {
        val consumer = object : Consumer {
            override fun onValue(value: Any?) { events += value }
            override fun onError(throwable: Throwable) { events += throwable }
        }
        val holder = ResultHolder().apply { future.complete("done") }
        // Opcode 24 reads the holder's finished future and hands its value or its failure to the
        // consumer.
        TaskRunnable(24, holder, consumer).run()
        val failed = ResultHolder().apply { future.completeExceptionally(RuntimeException("no")) }
        TaskRunnable(24, failed, consumer).run()
        assertEquals("done", events[0])
        // The failure arrives wrapped in ExecutionException, as Future.get reports it, not as the
        // original RuntimeException.
        assertTrue(events[1] is ExecutionException)

        val output = surface.SurfaceOutput().apply { source = androidx.lifecycle.D_2() }
        val empty = k()
        // Opcode 27 with a source that has no value fails the future, and the cause of that
        // failure carries the message asserted below.
        TaskRunnable(27, output, empty).run()
        assertEquals("Observable has not yet been initialized with a value.",
            runCatching { empty.future.get() }.exceptionOrNull()!!.cause!!.message)
        // Opcode 26 with no value delivers nothing, so events still holds two entries.
        TaskRunnable(26, output, consumer).run()
        assertEquals(2, events.size)
        (output.source as androidx.lifecycle.D_2).value = ResultValue().apply { value = 5 }
        val filled = k()
        // After a value of 5 is set, opcode 27 completes with 5 and opcode 26 passes 5 to the
        // consumer.
        TaskRunnable(27, output, filled).run()
        TaskRunnable(26, output, consumer).run()
        assertEquals(5, filled.future.get())
        assertEquals(5, events[2])
    }

    @Test
    fun lastOwnerOutCompletesTheRelease() {
        val registry = ObserverRegistry()
        val a = camera.CameraStateOwner()
        val b = camera.CameraStateOwner()
        registry.owners.addAll(listOf(a, b))
        val release = k()
        registry.releaseCompleter = release
        registry.releaseFuture = release.future

        // Opcode 23 removes one owner, and while another owner remains, the release completer is
        // left untouched.
        TaskRunnable(23, registry, a).run()
        assertSame(release, registry.releaseCompleter)
        // Removing the last owner completes the release future and clears both registry fields.
        TaskRunnable(23, registry, b).run()
        assertTrue(release.future.isDone)
        assertNull(registry.releaseCompleter)
        assertNull(registry.releaseFuture)
    }

    @Test
    fun surfaceTerminationCountsDownOrFailsWithTheSurfaceState() {
        // activeCount is static, so it is set here and then checked as a difference: one clean
        // termination takes it from 2 to 1.
        DeferrableSurface.activeCount.set(2)
        val surface = DeferrableSurface()
        surface.terminationFuture.complete(null)
        TaskRunnable(25, surface, "trace").run()
        assertEquals(1, DeferrableSurface.activeCount.get())

        val broken = DeferrableSurface().apply { useCount = 1; terminationFuture.completeExceptionally(RuntimeException()) }
        // An exceptional termination throws with the surface's state in the message and leaves the
        // count at 1.
        val e = assertThrows(IllegalArgumentException::class.java) { TaskRunnable(25, broken, "trace").run() }
        assertEquals("DeferrableSurface $broken [closed: false, use_count: 1] terminated with unexpected exception.", e.message)
        assertEquals(1, DeferrableSurface.activeCount.get())
    }

    @Test
    fun drmSessionIsPreacquiredOnlyWhileTheManagerIsActive() {
        val manager = CameraTarget.Manager().apply { looper = android.os.Looper.getMainLooper() }
        val target = CameraTarget().apply { this.manager = manager }
        // With an active count of 0, no session is acquired; at 1, the target gets a session and
        // joins activeTargets.
        TaskRunnable(5, target, null).run()
        assertNull(target.session)

        manager.activeCount = 1
        TaskRunnable(5, target, null).run()
        assertTrue(target.session != null && target in manager.activeTargets)
    }

    @Test
    fun tracingIndicatorShowsTheStateAndHidesInCdpMode() {
        val context = RuntimeEnvironment.getApplication()
        val indicator = tracing.TracingRequest.Indicator().apply {
            this.context = context
            dialog = Dialog(context)
            statusIndicator = View(context).apply { background = GradientDrawable() }
            statusLabel = TextView(context)
            tooltipLabel = TextView(context)
        }
        val request = tracing.TracingRequest().apply { this.indicator = indicator }

        // Opcode 29 shows the dialog with the active label in background mode and shows the
        // stopped label when tracing is disabled. In CDP mode it hides the dialog.
        TaskRunnable(29, request, TracingState.ENABLED_IN_BACKGROUND_MODE).run()
        assertEquals("Profiling Active", indicator.statusLabel.text.toString())
        assertTrue(indicator.dialog.isShowing)
        TaskRunnable(29, request, TracingState.DISABLED).run()
        assertEquals("Profiling Stopped", indicator.statusLabel.text.toString())
        TaskRunnable(29, request, TracingState.ENABLED_IN_CDP_MODE).run()
        assertFalse(indicator.dialog.isShowing)
    }
}

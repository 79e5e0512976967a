/*
 * Exercises DispatchTask, which pairs an integer id with one target and, on run(), performs the
 * action that id selects on that target. Tests set the target's fields by hand to the state an
 * action reads, call run() once or more, and then check fields, recorded calls or counts. Several
 * targets are anonymous subclasses that count or log the hooks an action calls, which shows both
 * whether a step fired and how often. The larger tests cover a spring animation frame, lifecycle
 * events, side sheet settling, emoji font loading and camera unbinding.
 */
package app.runnables

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.view.Choreographer
import android.view.View
import android.widget.AutoCompleteTextView
import androidx.concurrent.futures.k
import androidx.customview.widget.f_2
import androidx.lifecycle.I_2
import androidx.lifecycle.m_2
import androidx.lifecycle.v_2
import app.animation.SpringAnimator
import app.camera.BoundCamera
import app.camera.CameraKey
import app.camera.CameraRepository
import app.camera.CameraSessionProvider
import app.emoji.FontMetadataLoader
import app.events.EventKind
import app.fonts.FontInfo
import app.init.OneShotInitializer
import app.network.NetworkMonitor
import app.render.RenderState
import app.sheet.SheetSettler
import app.support.EmojiMetadata
import app.support.FrameCallbackScheduler
import app.textfield.DropdownIconController
import app.transition.SeekController
import app.transition.SeekEndListener
import app.transition.TransitionBase
import app.transition.TransitionEvents
import app.transition.TransitionGroup
import app.views.ContainerReference
import app.views.ContainerView
import com.facebook.react.internal.turbomodule.core.TurboModuleManager
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.runtime.ReactInstance
import com.google.android.gms.internal.mlkit_vision_face_bundled.G5_2
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun runsTheActionItsIdSelects() {
        var inits = 0
        // Id 2 calls initialize only while initialized is false; the override sets the flag, so
        // the second run leaves inits at 1.
        val initializer = object : OneShotInitializer() { override fun initialize() { inits++; initialized = true } }
        DispatchTask(2, initializer).run()
        DispatchTask(2, initializer).run()
        assertEquals(1, inits)

        val requested = mutableListOf<String>()
        // Id 3 asks the TurboModuleManager for each eager-init name in list order, and a null
        // module does not stop the loop.
        DispatchTask(3, ReactInstance().apply {
            b = object : TurboModuleManager() {
                override fun getEagerInitModuleNames() = listOf("Clipboard", "Keychain")
                override fun getModule(moduleName: String): Any? { requested += moduleName; return null }
            }
        }).run()
        assertEquals(listOf("Clipboard", "Keychain"), requested)

        val container = ContainerView(context).apply { id = 7; addView(View(context)) }
        // Id 4 removes the container's children and resets its id to -1, while a cleared weak
        // reference is skipped without error.
        DispatchTask(4, ContainerReference().apply { containerRef = WeakReference(container) }).run()
        DispatchTask(4, ContainerReference().apply { containerRef = WeakReference<Any>(null) }).run()
        assertEquals(0, container.childCount)
        assertEquals(-1, container.id)

        val completer = k()
        // Id 14 completes the completer held by RenderState with a null value.
        DispatchTask(14, RenderState().apply { this.completer = completer }).run()
        assertTrue(completer.future.isDone)
        assertNull(completer.future.get())

        // The loopback address only gives the call a URL; the call is never executed here, only
        // cancelled by id 15.
        val call = OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:9/").build())
        DispatchTask(15, call).run()
        assertTrue(call.isCanceled())

        val states = mutableListOf<Boolean>()
        val dropdown = object : DropdownIconController() { override fun updatePopupState(showing: Boolean) { states += showing } }
        dropdown.autoCompleteView = AutoCompleteTextView(context)
        dropdown.popupShowing = true
        // Id 17 reports the popup as hidden through updatePopupState(false) and clears
        // popupShowing.
        DispatchTask(17, dropdown).run()
        assertEquals(listOf(false), states)
        assertFalse(dropdown.popupShowing)

        // Laying the view out first makes isLayoutRequested start false, so the request made by id
        // 18 on the view assigned to p0 shows.
        val endIcon = View(context).apply { measure(0, 0); layout(0, 0, 1, 1) }
        DispatchTask(18, TextInputLayout(context).apply { p0 = endIcon }).run()
        assertTrue(endIcon.isLayoutRequested)

        var changed = 0
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val monitor = object : NetworkMonitor() { override fun notifyChanged() { changed++ } }
        monitor.connectivityManager = cm
        monitor.network = cm.activeNetwork
        // Id 19 reads the capabilities of the monitor's network from its ConnectivityManager,
        // stores them, and notifies once.
        DispatchTask(19, monitor).run()
        assertEquals(cm.getNetworkCapabilities(cm.activeNetwork), monitor.capabilities)
        assertEquals(1, changed)

        var backPressed = 0
        // Id 21 invokes the back-button handler's default back action once.
        DispatchTask(21, DefaultHardwareBackBtnHandler { backPressed++ }).run()
        assertEquals(1, backPressed)
    }

    @Test
    fun springFrameEndsFinishedAnimationsAndKeepsWaitingOnes() {
        val scheduler = SpringAnimator.getScheduler()
        // The shared scheduler is wired by hand: its frame handler points back at it, frames come
        // from the main Choreographer, and its frame task is id 5 on itself.
        scheduler.frameHandler.owner = scheduler
        scheduler.frameScheduler = FrameCallbackScheduler().apply { choreographer = Choreographer.getInstance() }
        scheduler.frameTask = DispatchTask(5, scheduler)
        val notified = mutableListOf<List<Any?>>()
        // Each group records its notifyListeners calls as (group, event, reversed) triples.
        fun transition() = object : TransitionGroup() {
            override fun notifyListeners(transition: TransitionBase, event: EventKind, isReversed: Boolean) { notified += listOf(this, event, isReversed) }
        }
        val applied = mutableListOf<Float>()
        // Builds an animator that is already running with an end requested and a last frame time
        // of 1. Its end listener's seek controller targets the given group, and each applied value
        // is recorded.
        fun ending(finalPosition: Double, group: TransitionGroup) = object : SpringAnimator() {
            override fun setPropertyValue(value: Float) { applied += value }
        }.apply {
            lastFrameTime = 1
            endRequested = true
            running = true
            spring.finalPosition = finalPosition
            endListeners += SeekEndListener().apply { controller = SeekController().apply { transitionSet = group } }
        }
        val done = transition()
        // A total duration of 300, one child and one pending child give the end handling a play
        // time to set and a pending list to empty.
        val seeking = transition().apply { totalDuration = 300; children += TransitionBase(); pendingChildren += "child" }
        val parent = transition()
        seeking.getChild(0).seekParent = parent
        var reset = 0
        val finished = ending(1.0, done)
        // Only halfway's controller has a reset callback, so the count below shows that callback
        // ran once.
        val halfway = ending(0.5, seeking).apply { (endListeners[0] as SeekEndListener).controller.resetCallback = Runnable { reset++ } }
        val waiting = SpringAnimator()
        scheduler.animations.addAll(listOf(finished, halfway, waiting))
        // A delayed start time of Long.MAX_VALUE keeps waiting from starting in this frame.
        scheduler.delayedStartTimes.put(waiting, Long.MAX_VALUE)

        // One frame: each animation with an end request jumps to its spring's final position (1.0
        // and 0.5 applied), stops and gets lastFrameTime 0. The ended animations leave the list,
        // waiting stays, and listDirty ends cleared.
        DispatchTask(5, scheduler).run()
        assertEquals(listOf(waiting), scheduler.animations)
        assertFalse(scheduler.listDirty)
        assertEquals(listOf(1.0f, 0.5f), applied)
        assertFalse(finished.running)
        assertEquals(0L, finished.lastFrameTime)
        // The done group gets END not reversed, while the seeking group's END goes to its child's
        // seek parent as reversed, after which that link is cleared.
        assertEquals(listOf(listOf(done, TransitionEvents.END, false), listOf(parent, TransitionEvents.END, true)), notified)
        assertNull(seeking.getChild(0).seekParent)
        // The seek controller's play time lands on the group's total duration, 300.
        assertEquals(300L, (halfway.endListeners[0] as SeekEndListener).controller.currentPlayTime)
        assertEquals(1, reset)
        assertTrue(seeking.pendingChildren.isEmpty())
    }

    @Test
    fun lifecycleStopFollowsOnlyASentPause() {
        val events = mutableListOf<m_2>()
        fun owner(resumed: Int, started: Int) = I_2().apply {
            X = resumed; q = started; Y = false; Z = false
            n0 = object : v_2() { override fun e(event: m_2) { events += event } }
        }
        // Id 9 with both the resumed and started values at 0 sends ON_PAUSE then ON_STOP and sets
        // Z. With started at 1 only ON_PAUSE is sent, and with resumed at 1 nothing is sent.
        val idle = owner(0, 0)
        DispatchTask(9, idle).run()
        assertEquals(listOf(m_2.ON_PAUSE, m_2.ON_STOP), events)
        assertTrue(idle.Z)
        events.clear()
        DispatchTask(9, owner(0, 1)).run()
        assertEquals(listOf(m_2.ON_PAUSE), events)
        events.clear()
        DispatchTask(9, owner(1, 0)).run()
        assertTrue(events.isEmpty())
    }

    @Test
    fun sheetSettlesWhileDraggingElseSetsTheStateOnlyWhenSettling() {
        val settled = mutableListOf<Int>()
        val settler = object : SheetSettler() { override fun settleTo(state: Int) { settled += state } }
        // While i is set and its g() returns true, id 7 calls settleTo with targetState and clears
        // posted.
        val behavior = SideSheetBehavior().apply { i = object : f_2() { override fun g() = true } }
        settler.behavior = behavior
        settler.targetState = 3
        settler.posted = true
        DispatchTask(7, settler).run()
        assertEquals(listOf(3), settled)
        assertFalse(settler.posted)
        // With i null, id 7 writes targetState into h only when h is 2: h stays 4, then 2 becomes
        // 3, and settleTo is not called again.
        behavior.i = null
        behavior.h = 4
        DispatchTask(7, settler).run()
        assertEquals(4, behavior.h)
        behavior.h = 2
        DispatchTask(7, settler).run()
        assertEquals(3, behavior.h)
        assertEquals(1, settled.size)
    }

    @Test
    fun emojiFontFailuresGoToTheCallbackAndCleanUp() {
        val failures = mutableListOf<String?>()
        val loaded = mutableListOf<EmojiMetadata>()
        var cleaned = 0
        // resultCode 1 makes the first run fail with the fetch error carrying that code.
        var font = FontInfo().apply { resultCode = 1 }
        val loader = object : FontMetadataLoader() {
            override fun fetchFont() = font
            override fun cleanUp() { cleaned++ }
        }
        loader.context = context
        loader.callback = object : G5_2() {
            override fun b(metadataRepo: Any?) { loaded += metadataRepo as EmojiMetadata }
            override fun a(failure: Throwable) { failures += failure.message }
        }
        DispatchTask(6, loader).run()
        // A content URI that nothing serves fails with the open error.
        font = FontInfo().apply { uri = Uri.parse("content://fonts/missing") }
        DispatchTask(6, loader).run()
        assertEquals(listOf("fetchFonts result is not OK. (1)", "Unable to open file."), failures)
        val file = java.io.File(context.filesDir, "emoji.ttf").apply { writeBytes(ByteArray(64)) }
        font = FontInfo().apply { uri = Uri.fromFile(file) }
        // A readable file yields metadata with a typeface, and every run so far, failed or not,
        // called cleanUp, giving 3.
        DispatchTask(6, loader).run()
        assertNotNull(loaded.single().typeface)
        assertEquals(3, cleaned)
        // With no callback, id 6 stops before loading, so cleanUp is not called again.
        loader.callback = null
        DispatchTask(6, loader).run()
        assertEquals(3, cleaned)
    }

    @Test
    fun camerasUnbindOnTheMainThreadByKeyOrAll() {
        val unbound = mutableListOf<BoundCamera>()
        val repo = object : CameraRepository() { override fun unbind(camera: BoundCamera) { unbound += camera } }
        val front = CameraKey()
        val back = CameraKey()
        val frontCamera = BoundCamera()
        val backCamera = BoundCamera()
        repo.camerasByKey[front] = frontCamera
        repo.camerasByKey[back] = backCamera
        // cameraKeys limits unbinding to the front key, and id 10 also resets cameraMode to 0.
        val provider = CameraSessionProvider().apply { repository = repo; cameraKeys = setOf(front); cameraMode = 1 }
        DispatchTask(10, provider).run()
        assertEquals(listOf(frontCamera), unbound)
        assertEquals(0, provider.cameraMode)
        // A null key set unbinds every camera in the repository.
        provider.cameraKeys = null
        DispatchTask(10, provider).run()
        assertEquals(setOf(frontCamera, backCamera), unbound.drop(1).toSet())

        var failure: Throwable? = null
        // Off the main thread, id 10 throws IllegalStateException instead of unbinding; the thread
        // catches it so the test can check the message.
        Thread { try { DispatchTask(10, provider).run() } catch (e: IllegalStateException) { failure = e } }.apply { start(); join() }
        assertEquals("Not in application's main thread", failure?.message)
    }
}

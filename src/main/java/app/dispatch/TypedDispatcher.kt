package app.dispatch

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Choreographer
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.appcompat.widget.s_2
import androidx.camera.camera2.internal.compat.quirk.CaptureSessionOnClosedNotCalledQuirk
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk

import app.notifee.core.model.NotificationModel

import app.dispatch2.DispatchTask

import audio.AudioEventTask
import audio.CodecAudioRenderer

import callbacks.TypedCallback

import codec.EncoderInputBuffer
import codec.MediaEncoder

import com.google.android.gms.internal.mlkit_vision_face_bundled.G5_2
import com.swmansion.rnscreens.gamma.tabs.container.TabsContainer

import config.OptionsContainer

import crypto.EngineProvider
import crypto.EngineSource

import detection.DetectionSource

import editing.EditTextHelper

import errors.UnexpectedStateException

import flow.StateHolder

import frames.FrameSource

import futures.FutureListener
import futures.TaskFutures

import java.security.NoSuchAlgorithmException
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import javax.crypto.NoSuchPaddingException

import keyboard.FocusTask

import kotlin.math.max
import kotlin.math.min

import listeners.UpdateListener

import logging.MediaLog

import manifest.ParsedManifest
import manifest.XmlManifestParser

import media.ContentParseException

import menu.MenuItemCallback
import menu.MenuModel
import menu.MenuStateCallback

import navigation.NavigationAccess

import notifications.BundleCodec
import notifications.NotificationRecord

import org.webrtc.SoftwareVideoEncoderFactory
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoEncoder
import org.webrtc.VideoEncoderFactory
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

import quirks.QuirkSet

import requests.RequestSource
import requests.ResultListener

import scheduling.NotificationScheduler

import startup.MetadataLoader
import startup.NamedThreadFactory

import state.FinalState
import state.IdleState
import state.ProgressState
import state.UiState
import state.Uninitialized

import streaming.ResultSink
import streaming.StreamSender

import streams.StreamListener

import symbols.Symbols

import tabs.TabBarView

import targets.ConfigDefaults

import tasks.CompletionListener
import tasks.PendingTask

import upstream.SourceInputStream

import vision.DetectionInfo

import window.PanelState
import window.WindowDelegate

import work.WorkCallback

/**
 * Multi-purpose callback: [kind] selects which role is played and what [delegate] holds.
 */
class TypedDispatcher : ResponseParser,
    DetectionSource,
    FrameSource,
    MenuStateCallback,
    CompletionListener,
    VideoEncoderFactory,
    MetadataLoader,
    MenuItemCallback,
    FutureListener,
    WorkCallback,
    ResultListener,
    StreamListener,
    EngineSource {
    /**
     * Selects the role: the shown code builds or uses kind 4 for the XML parser factory, 5 for the
     * Choreographer, 8 for the state holder, 13 for an application context, 15 for an edit-text
     * helper, 18 for a wrapped update listener, 20 for encoder buffers in handle and onError, and
     * 27 for one camera quirk.
     */
    @JvmField
    val kind: Int
    /**
     * The object for the current role, whose type depends on kind; every method casts it to the
     * type it expects, so calling a method meant for another role throws ClassCastException.
     */
    @JvmField
    var delegate: Any? = null

    constructor(kind: Int, delegate: Any?) {
        this.kind = kind
        this.delegate = delegate
    }

    constructor(editText: EditText) : this(15, EditTextHelper(editText))

    /**
     * Builds the delegate from kind alone: kinds 4, 5 and 8 get their own object, and every other
     * kind gets a fresh options container with the target class and target name filled in.
     */
    constructor(kind: Int) {
        this.kind = kind
        delegate = when (kind) {
            // A factory creation failure is rethrown as an unchecked RuntimeException, so this
            // constructor declares no checked exceptions.
            4 -> try {
                XmlPullParserFactory.newInstance()
            } catch (e: XmlPullParserException) {
                throw RuntimeException("Couldn't create XmlPullParserFactory instance", e)
            }
            // Choreographer.getInstance is per thread and throws if the calling thread has no
            // Looper, so this kind must be built on a Looper thread.
            5 -> Choreographer.getInstance()
            // Starts in Uninitialized, which setState treats like an idle state and replaces with
            // the first state it is given.
            8 -> StateHolder(Uninitialized.INSTANCE)
            else -> OptionsContainer.create().also { container ->
                val intendedTargetKey = ConfigDefaults.TARGET_CLASS
                container.retrieve(intendedTargetKey, null).let {
                    // Fails only when a different class is already stored; a missing entry or
                    // CameraInitializer itself passes.
                    require(!(it != null && it != CameraInitializer::class.java)) {
                        "Invalid target class configuration for " +
                            "$this: $it"
                    }
                }
                container.insert(intendedTargetKey, CameraInitializer::class.java)
                val intendedTargetIdKey = ConfigDefaults.TARGET_NAME
                // The name is written only when none is stored yet, as the canonical class name, a
                // dash and a random UUID, so each instance gets a distinct name.
                container.retrieve(intendedTargetIdKey, null) ?: container.insert(intendedTargetIdKey,
                    CameraInitializer::class.java.canonicalName + "-" + UUID.randomUUID())
            }
        }
    }

    /**
     * Keeps the application context rather than the given one, so the dispatcher does not hold on
     * to a shorter-lived context such as an activity.
     */
    constructor(context: Context) : this(13, context.applicationContext)

    constructor(quirks: QuirkSet, kind: Int) {
        this.kind = kind
        delegate = when (kind) {
            // Kind 27 looks up this quirk; any other kind looks up the JPEG metadata quirk.
            27 -> quirks.find(CaptureSessionOnClosedNotCalledQuirk::class.java)
            else -> quirks.find(IncorrectJpegMetadataQuirk::class.java)
        }
    }

    constructor(listener: UpdateListener) : this(18, TypedCallback(22, listener))

    /**
     * The flag is unused and delegate stays null; getSoftwareFactory fills it in on first use.
     */
    constructor(kind: Int, secondary: Boolean) {
        this.kind = kind
    }

    private fun ignoreError(e: Throwable) {
    }

    override fun startInit(callback: G5_2) {
        val threadFactory: ThreadFactory = NamedThreadFactory("EmojiCompatInitializer", 0)
        // No core threads, at most one thread, a 15-second keep-alive and an unbounded deque:
        // queued tasks run one at a time, and the thread is made only when work arrives.
        val executor = ThreadPoolExecutor(
            0,
            1,
            15L,
            TimeUnit.SECONDS,
            LinkedBlockingDeque(),
            threadFactory,
        )
        executor.allowCoreThreadTimeOut(true)
        executor.execute(DispatchTask(14, this, callback, executor))
    }

    /**
     * With kind 20 the argument is an encoder input buffer; with any other kind it is a list of
     * stored notification records.
     */
    override fun handle(t: Any?) {
        when (kind) {
            20 -> {
                val buffer = t as EncoderInputBuffer
                val owner = delegate as MediaEncoder
                // The timestamp is set from the encoder's clock before the finished check, so it
                // is written even when the check then throws.
                buffer.setTimestamp(owner.clock.now())
                // Throws IllegalStateException if the buffer was already submitted or canceled.
                check(!buffer.finished.get()) { "The buffer is submitted or canceled." }
                buffer.endOfStream = true
                buffer.submit()
                // The completion future is detached before the callback is attached, and the
                // kind-24 callback runs on the encoder's executor.
                TaskFutures.addCallback(
                    TaskFutures.detached(buffer.completion),
                    TypedCallback(24, this),
                    owner.executor,
                )
                return
            }

            else -> {
                for (notificationRecord in t as List<NotificationRecord>) {
                    val modelData = notificationRecord.modelData
                    if (modelData != null) {
                        // A record lacking either model data or settings data is skipped.
                        val settingsData = notificationRecord.settingsData ?: continue
                        val settingsBundle: Bundle = BundleCodec.toBundle(settingsData)
                        val modelBundle: Bundle = BundleCodec.toBundle(modelData)
                        val model = NotificationModel(modelBundle)
                        // Only settings whose type decodes to 0 go on; any other type is skipped.
                        if (BundleCodec.toInt(settingsBundle.get("type")) != 0) {
                            continue
                        }
                        val settings = s_2(settingsBundle)
                        if (!(settings.c as Boolean)) {
                            continue
                        }
                        NotificationScheduler.schedule(model, settings)
                    }
                }
            }
        }
    }

    /**
     * Only kind 20 reports the error to the encoder; every other kind ignores it.
     */
    override fun onError(t: Throwable) {
        when (kind) {
            20 -> {
                (delegate as MediaEncoder).handleError(
                    "Unable to acquire InputBuffer.",
                    0,
                    t,
                )
            }
        }
    }

    override fun getFormat(): Int {
        return (delegate as DetectionInfo).format
    }

    /**
     * Both encoder-factory methods go through the lazily made software factory.
     */
    override fun getSupportedCodecs(): Array<VideoCodecInfo?>? {
        return getSoftwareFactory().getSupportedCodecs()
    }

    override fun getPoints(): Array<Point>? {
        return (delegate as DetectionInfo).points
    }

    /**
     * The error is always logged, but the event is posted only if the dispatcher has a handler;
     * with none it goes no further than the log.
     */
    fun onAudioSinkError(t: Exception) {
        MediaLog.error("MediaCodecAudioRenderer", "Audio sink error", t)
        val audioSinkListener = (delegate as CodecAudioRenderer).eventDispatcher
        val handler: Handler? = audioSinkListener.handler
        if (handler != null) {
            handler.post(AudioEventTask(audioSinkListener, t, 1))
        }
    }

    /**
     * Each completed task lowers the latch by one, so a waiter blocked on it wakes once as many
     * tasks as its initial count have completed.
     */
    override fun onComplete(task: PendingTask) {
        (delegate as CountDownLatch).countDown()
    }

    override fun onRequestCancel(result: Any?) {
        val requestState = (delegate as StreamSender).requestState
        // Clearing the pending flag and reading the callback happen under the same lock, so no
        // other thread sees one step without the other; delivery then runs outside the lock.
        val callback = synchronized(requestState) {
            requestState.pending = false
            (requestState.source as RequestSource).callback
        }
        callback?.let {
            (requestState.sink as ResultSink).deliver(it, 2441)
        }
    }

    override fun getName(): String? {
        return (delegate as DetectionInfo).name
    }

    override fun getCount(): Int {
        return (delegate as DetectionInfo).count
    }

    /**
     * Returns false when no selected listener is set; otherwise returns the negation of the
     * container call.
     */
    override fun onMenuItemSelected(menu: MenuModel, item: MenuItem): Boolean {
        val tabsContainerAdapter = delegate as TabBarView
        NavigationAccess.`access$000`(tabsContainerAdapter)
        return tabsContainerAdapter.selectedListener != null &&
            !TabsContainer.e(
                (tabsContainerAdapter.selectedListener as com.gardalor.WebRTCModule.k).X as TabsContainer,
                item,
            )
    }

    override fun onMenuDismissed(menu: MenuModel) {
    }

    /**
     * Returns the smallest rectangle holding all points; for points (3,7) and (10,2), x gives left
     * 3 and right 10 and y gives top 2 and bottom 7, so Rect(3, 2, 10, 7). An empty array leaves
     * the start values, giving Rect(MAX_VALUE, MAX_VALUE, MIN_VALUE, MIN_VALUE).
     */
    override fun getBoundingRect(): Rect? {
        val info = delegate as DetectionInfo
        if (info.points == null) {
            return null
        }
        var l = Int.MAX_VALUE
        var t = Int.MAX_VALUE
        var r = Int.MIN_VALUE
        var b = Int.MIN_VALUE
        for (i in info.points!!.indices) {
            val point = info.points!![i]
            l = min(l, point.x)
            r = max(r, point.x)
            t = min(t, point.y)
            b = max(b, point.y)
        }
        return Rect(l, t, r, b)
    }

    override fun createEncoder(info: VideoCodecInfo): VideoEncoder? {
        return getSoftwareFactory().createEncoder(info)
    }

    /**
     * Synchronized so that concurrent first calls create a single factory; if delegate already
     * holds another type, the cast throws.
     */
    @Synchronized
    fun getSoftwareFactory(): VideoEncoderFactory {
        if (delegate == null) {
            delegate = SoftwareVideoEncoderFactory()
        }
        return delegate as SoftwareVideoEncoderFactory
    }

    /**
     * Merges by state type: Idle or Uninitialized is replaced by newState; a ProgressState is
     * replaced only by a higher level, so stored level 2 with new level 5 becomes the new state,
     * while new level 1 keeps level 2; a FinalState is kept; anything else, including no stored
     * state, throws UnexpectedStateException.
     */
    fun setState(newState: UiState) {
        val stateHolder = delegate as StateHolder
        var current: Any?
        var next: Any?
        // Merges the new state into the stored one and retries until the swap succeeds.
        do {
            // Reads the field straight through the atomic updater; Symbols.NULL is how a null
            // state is stored.
            current = StateHolder.STATE_UPDATER.get(stateHolder)
            next = Symbols.NULL
            if (current === next) {
                current = null
            }
            var merged = current as UiState?
            if (if (merged is IdleState) false else merged != Uninitialized.INSTANCE) {
                if (merged !is ProgressState) {
                    if (merged !is FinalState) {
                        throw UnexpectedStateException()
                    }
                } else if (newState.level > merged.level) {
                    merged = newState
                }
            } else {
                merged = newState
            }
            // Turns a null reading back into the stored marker, so compareAndSet compares against
            // the value actually in the field.
            if (current == null) {
                current = next
            }
            if (merged != null) {
                next = merged
            }
        } while (!stateHolder.compareAndSet(current, next))
    }

    /**
     * Reads without locking and maps the stored null marker back to null.
     */
    fun getState(): UiState? {
        val stateHolder = delegate as StateHolder
        val value = StateHolder.STATE_UPDATER.get(stateHolder)
        return (if (value === Symbols.NULL) null else value) as UiState?
    }

    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    override fun lookupKey(name: String): Any? {
        // Passes null as the second argument; algorithm and padding lookup failures propagate to
        // the caller.
        return (delegate as EngineProvider).create(name, null)
    }

    /**
     * Returns the shared immutable empty set, so adding to it throws
     * UnsupportedOperationException.
     */
    fun getEmptySet(): Set<Any> {
        return Collections.emptySet()
    }

    /**
     * A view that is a text editor or in edit mode takes focus itself; otherwise the focused view
     * under the root is used, falling back to the content view, and the focus task is posted only
     * if that view's window has focus.
     */
    fun requestEditorFocus() {
        val view = delegate as View? ?: return
        var focusedChild: View? = if (!view.isInEditMode && !view.onCheckIsTextEditor()) {
            view.rootView.findFocus()
        } else {
            view.requestFocus()
            view
        }
        if (focusedChild == null) {
            focusedChild = view.rootView.findViewById<View>(android.R.id.content)
        }
        if (focusedChild != null && focusedChild.hasWindowFocus()) {
            focusedChild.post(FocusTask(1, focusedChild))
        }
    }

    /**
     * Does nothing when delegate is null; flags 0 hides the keyboard whatever way it was shown.
     */
    fun hideKeyboard() {
        (delegate as View?).also { view ->
            if (view != null) {
                val inputMethodManager =
                    view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(
                    view.windowToken,
                    0,
                )
            }
        }
    }

    @Throws(ContentParseException::class)
    override fun parseXml(uri: Uri, input: SourceInputStream): Any {
        try {
            // Needs kind 4, whose delegate is the parser factory made in the constructor.
            val xmlPullParser: XmlPullParser = (delegate as XmlPullParserFactory).newPullParser()
            // A null encoding lets the parser detect it from the stream.
            xmlPullParser.setInput(input, null)
            return XmlManifestParser(uri.toString()).parse(xmlPullParser) as ParsedManifest
        } catch (e: XmlPullParserException) {
            // Only XML pull errors are wrapped; other exceptions from the parser propagate
            // unchanged.
            throw ContentParseException.create(null, e)
        }
    }

    /**
     * Panels are keyed by root menu, so a closed submenu is looked up through its root.
     */
    override fun onMenuClosed(menu: MenuModel, closeAll: Boolean) {
        val windowDelegate = delegate as WindowDelegate
        val rootMenu = menu.root()
        val isSubMenu = rootMenu !== menu
        val closedMenu = if (isSubMenu) rootMenu else menu
        val panels = windowDelegate.panels
        val count = panels?.size ?: 0
        var panel: PanelState? = null
        // Linear search, stopping at the first panel whose menu is the same object; null entries
        // are skipped.
        for (i in 0 until count) {
            val candidate = panels!![i]
            if (candidate != null && candidate.menu === closedMenu) {
                panel = candidate
                break
            }
        }
        if (panel != null) {
            // For a submenu, listeners are told the panel closed and the panel is closed with
            // true, whatever closeAll says; a top-level menu passes closeAll through.
            if (isSubMenu) {
                windowDelegate.notifyPanelClosed(panel.featureId, panel, rootMenu)
                windowDelegate.closePanel(panel, true)
                return
            }
            windowDelegate.closePanel(panel, closeAll)
        }
    }

    override fun onMenuOpened(menu: MenuModel): Boolean {
        val windowDelegate = delegate as WindowDelegate
        // Only a root menu with the action-bar feature enabled is forwarded, and only while the
        // window callback exists and the delegate is not destroyed; the method returns true in
        // every case.
        if (menu === menu.root() && windowDelegate.actionBarFeature) {
            val callback: Window.Callback? = windowDelegate.window.callback
            if (callback != null && !windowDelegate.destroyed) {
                callback.onMenuOpened(108, menu)
            }
        }
        return true
    }
}

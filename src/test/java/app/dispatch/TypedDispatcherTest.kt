/*
 * Tests TypedDispatcher, which is built from an integer kind and, in most cases, a delegate, and
 * which implements many unrelated callback methods that forward to that delegate. Each test picks
 * one kind and delegate, calls the matching method, and checks the result or the effect on the
 * delegate or on shared statics. Where no delegate is passed, as for kinds 8 and 0 here, the
 * dispatcher builds its own, which the tests read back through the delegate property.
 */
package app.dispatch

import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import codec.EncoderInputBuffer
import codec.MediaEncoder
import com.google.android.gms.internal.mlkit_vision_face_bundled.G5_2
import errors.UnexpectedStateException
import flow.StateHolder
import manifest.ParsedManifest
import media.ContentParseException
import menu.MenuModel
import notifications.NotificationRecord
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
import org.xmlpull.v1.XmlPullParserException
import scheduling.NotificationScheduler
import state.FinalState
import state.IdleState
import state.ProgressState
import state.UiState
import streaming.ResultSink
import streaming.StreamSender
import upstream.SourceInputStream
import vision.DetectionInfo
import window.PanelState
import window.WindowDelegate
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TypedDispatcherTest {
    @Test
    fun stateMergesByKindAndLevel() {
        val dispatcher = TypedDispatcher(8)
        val first = ProgressState(2)
        dispatcher.setState(first)
        assertSame(first, dispatcher.getState())
        // A progress state of a lower level than the stored one is ignored, while a higher one
        // replaces it.
        dispatcher.setState(ProgressState(1))
        assertSame(first, dispatcher.getState())
        val higher = ProgressState(3)
        dispatcher.setState(higher)
        assertSame(higher, dispatcher.getState())
        val final = FinalState(0)
        (dispatcher.delegate as StateHolder).state = IdleState(0)
        dispatcher.setState(final)
        // Once the state is final, even a progress state of level 9 does not replace it.
        dispatcher.setState(ProgressState(9))
        assertSame(final, dispatcher.getState())

        (dispatcher.delegate as StateHolder).state = UiState(0)
        assertThrows(UnexpectedStateException::class.java) { dispatcher.setState(ProgressState(1)) }
        (dispatcher.delegate as StateHolder).state = symbols.Symbols.NULL
        assertNull(dispatcher.getState())
    }

    @Test
    fun encoderEndOfStreamStampsSubmitsAndRefusesAFinishedBuffer() {
        val errors = mutableListOf<String>()
        val encoder = object : MediaEncoder() {
            override fun handleError(message: String, error: Int, throwable: Throwable) { errors += message }
        }.apply { clock = MediaEncoder.Clock { 42L }; executor = java.util.concurrent.Executor { it.run() } }
        val dispatcher = TypedDispatcher(20, encoder)
        val buffer = EncoderInputBuffer()
        // Kind 20 stamps the buffer with the clock value, marks it as end of stream and submits
        // it, which sets finished.
        dispatcher.handle(buffer)
        assertEquals(42L, buffer.timestamp)
        assertTrue(buffer.endOfStream && buffer.finished.get())

        val finished = EncoderInputBuffer().apply { finished.set(true) }
        assertEquals("The buffer is submitted or canceled.",
            assertThrows(IllegalStateException::class.java) { dispatcher.handle(finished) }.message)
        // The timestamp is written before the finished check throws, while endOfStream is never
        // set on the refused buffer.
        assertEquals(42L, finished.timestamp)
        assertFalse(finished.endOfStream)

        // Only the kind-20 dispatcher reports to this encoder, so exactly one message is recorded.
        dispatcher.onError(RuntimeException())
        TypedDispatcher(8).onError(RuntimeException())
        assertEquals(listOf("Unable to acquire InputBuffer."), errors)
    }

    /**
     * Serializes a Bundle through a Parcel into bytes, the form in which the records store it; the
     * parcel is recycled after marshall returns.
     */
    private fun marshal(bundle: Bundle): ByteArray {
        val parcel = Parcel.obtain()
        parcel.writeBundle(bundle)
        return parcel.marshall().also { parcel.recycle() }
    }

    @Test
    fun rescheduleKeepsOnlyAlarmTimestampTriggers() {
        fun record(id: String, type: Int?, alarm: Boolean) = NotificationRecord().apply {
            modelData = marshal(Bundle().apply { putString("id", id) })
            settingsData = type?.let { marshal(Bundle().apply { putInt("type", it); if (alarm) putBundle("alarmManager", Bundle()) }) }
        }
        // scheduled is a shared static list, cleared so that earlier tests cannot add to the
        // result.
        NotificationScheduler.scheduled.clear()
        // Only a has type 0 with an alarmManager bundle. The others are skipped: b lacks that
        // bundle, c has type 1, d has no settings and the last record is empty.
        TypedDispatcher(0, null).handle(listOf(record("a", 0, true), record("b", 0, false), record("c", 1, true),
            record("d", null, true), NotificationRecord()))
        assertEquals(listOf("a"), NotificationScheduler.scheduled.map { it.bundle.getString("id") })
    }

    @Test
    fun detectionBoundsSpanAllPoints() {
        val info = DetectionInfo().apply { points = arrayOf(Point(3, 7), Point(10, 2)); name = "qr"; count = 2 }
        val dispatcher = TypedDispatcher(0, info)
        // The rectangle spans the minimum and maximum coordinates, x from 3 to 10 and y from 2 to
        // 7, although each point supplies one minimum and one maximum.
        assertEquals(Rect(3, 2, 10, 7), dispatcher.getBoundingRect())
        assertEquals("qr", dispatcher.getName())
        info.points = null
        // Without points, the bounds are null rather than an empty rectangle.
        assertNull(dispatcher.getBoundingRect())
    }

    @Test
    fun cancelledRequestIsDeliveredOutsideTheLockOnlyWithACallback() {
        val delivered = mutableListOf<Pair<Any, Int>>()
        val sender = StreamSender()
        val source = requests.RequestSource()
        sender.requestState.apply { pending = true; this.source = source; sink = ResultSink { c, code -> delivered += c to code } }
        // Cancelling clears pending, and with no callback on the source, the sink receives
        // nothing.
        TypedDispatcher(0, sender).onRequestCancel(null)
        assertFalse(sender.requestState.pending)
        assertTrue(delivered.isEmpty())
        source.callback = "cb"
        TypedDispatcher(0, sender).onRequestCancel(null)
        // Once the source has a callback, the sink receives that callback together with the code
        // shown.
        assertEquals(listOf<Pair<Any, Int>>("cb" to 2441), delivered)
    }

    @Test
    fun manifestParsesOrFailsAsContentParseException() {
        val parser = TypedDispatcher(4)
        val manifest = parser.parseXml(Uri.parse("https://example.test/m.mpd"),
            SourceInputStream("<MPD type=\"static\"/>".byteInputStream())) as ParsedManifest
        assertEquals("MPD", manifest.rootElement)
        assertEquals("https://example.test/m.mpd", manifest.baseUri)
        val e = assertThrows(ContentParseException::class.java) {
            parser.parseXml(Uri.parse("x"), SourceInputStream("<MPD".byteInputStream()))
        }
        // Malformed XML surfaces as ContentParseException, with the parser's exception kept as the
        // cause.
        assertTrue(e.cause is XmlPullParserException)
    }

    @Test
    fun cameraConfigTargetsCameraInitializerUnderAUniqueName() {
        val options = TypedDispatcher(0).delegate as config.OptionsContainer
        // Kind 0 builds an options container whose target class is CameraInitializer.
        assertEquals(CameraInitializer::class.java, options.retrieve(targets.ConfigDefaults.TARGET_CLASS, null))
        val name = options.retrieve(targets.ConfigDefaults.TARGET_NAME, null) as String
        assertTrue(name.startsWith(CameraInitializer::class.java.canonicalName + "-"))
        // The name is the canonical class name plus a dash and a suffix that differs between two
        // containers.
        assertFalse(name == (TypedDispatcher(0).delegate as config.OptionsContainer).retrieve(targets.ConfigDefaults.TARGET_NAME, null))
    }

    @Test
    fun emojiLoadReportsFailureOnTheLoaderThread() {
        val failed = CountDownLatch(1)
        var thread: String? = null
        // The test passes only if a is called on a thread named EmojiCompatInitializer within five
        // seconds.
        TypedDispatcher(RuntimeEnvironment.getApplication()).startInit(object : G5_2() {
            override fun b(metadataRepo: Any?) {}
            override fun a(throwable: Throwable) { thread = Thread.currentThread().name; failed.countDown() }
        })
        assertTrue(failed.await(5, TimeUnit.SECONDS))
        assertEquals("EmojiCompatInitializer", thread)
    }

    @Test
    fun closingASubmenuClosesItsRootPanelWhateverCloseAllSays() {
        // Builds a proxy menu whose root is the given menu or, when there is none, the proxy
        // itself. Its hashCode is the identity hash, equals always answers false and every other
        // call returns null.
        fun menu(root: MenuModel?): MenuModel = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MenuModel::class.java)) { proxy, m, _ ->
            when (m.name) { "root" -> root ?: proxy; "hashCode" -> System.identityHashCode(proxy); "equals" -> false; else -> null }
        } as MenuModel
        val rootMenu = menu(null)
        val subMenu = menu(rootMenu)
        val closed = mutableListOf<Pair<PanelState, Boolean>>()
        val notified = mutableListOf<Int>()
        // The panel for rootMenu sits after a null slot, so the lookup has to pass over null
        // entries.
        val panel = PanelState().apply { menu = rootMenu; featureId = 0 }
        val delegate = object : WindowDelegate() {
            override fun notifyPanelClosed(featureId: Int, p: PanelState, m: MenuModel) { notified += featureId }
            override fun closePanel(p: PanelState, doCallback: Boolean) { closed += p to doCallback }
        }.apply { panels = arrayOf(null, panel) }
        val dispatcher = TypedDispatcher(0, delegate)

        // The first call closes with a submenu, the second with the root menu, and the third with
        // a menu no panel holds and closeAll set.
        dispatcher.onMenuClosed(subMenu, false)
        dispatcher.onMenuClosed(rootMenu, false)
        dispatcher.onMenuClosed(menu(null), true)

        // Together the calls close the same panel twice, first with a callback and then without,
        // and notify feature 0 once; the third call changes nothing.
        assertEquals(listOf(panel to true, panel to false), closed)
        assertEquals(listOf(0), notified)
    }

    @Test
    fun sinkErrorsAndTabSelectionNeedTheirListener() {
        val renderer = audio.CodecAudioRenderer()
        // With no handler on the event dispatcher, nothing is posted to the main looper.
        TypedDispatcher(0, renderer).onAudioSinkError(RuntimeException("sink"))
        assertTrue(org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).isIdle)
        renderer.eventDispatcher.handler = android.os.Handler(android.os.Looper.getMainLooper())
        // Once a main-looper handler is set, the error is posted, so the looper has pending work.
        TypedDispatcher(0, renderer).onAudioSinkError(RuntimeException("sink"))
        assertFalse(org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).isIdle)

        val tabs = tabs.TabBarView()
        val item = org.robolectric.fakes.RoboMenuItem()
        val menu = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MenuModel::class.java)) { _, _, _ -> null } as MenuModel
        // Without a selected listener the selection is refused, and after one is set it is
        // accepted.
        assertFalse(TypedDispatcher(0, tabs).onMenuItemSelected(menu, item))
        tabs.selectedListener = com.gardalor.WebRTCModule.k().apply { X = com.swmansion.rnscreens.gamma.tabs.container.TabsContainer() }
        assertTrue(TypedDispatcher(0, tabs).onMenuItemSelected(menu, item))
    }
}

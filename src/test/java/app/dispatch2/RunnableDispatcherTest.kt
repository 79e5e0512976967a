/*
 * Checks RunnableDispatcher, a Runnable built from a target, two arguments and a last integer that
 * picks which call run() makes on the target. The first test covers kinds that only forward their
 * arguments and expects each receiver to see them in order. The other tests cover kinds with logic
 * of their own: routing an activity result, notifying a set of subscribers and starting an
 * exposure request.
 */
package app.dispatch2

import android.content.IntentSender
import androidx.activity.result.ActivityResult
import androidx.concurrent.futures.k
import app.dispatch.CameraException
import app.dispatch.OwnerHolder
import camera.CameraAction
import camera.ResultListener
import camera.Session
import d.j
import events.Emitter
import events.Event
import exposure.ExposureState
import f.e_2
import locking.Pair2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import processing.Processor
import receivers.IndexedReceiver
import results.ResultEvent
import state.StateValue
import subscription.Subscriber
import subscription.SubscriberAction
import updates.Change
import updates.Host
import updates.Update
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutionException

class RunnableDispatcherTest {
    @Test
    fun eachKindCallsItsReceiverWithTheIntAndObject() {
        val calls = mutableListOf<List<Any?>>()
        val pair = PairArgs().apply { first = "a"; second = "b" }
        // Each run appends what its receiver got, and the single assert at the end fixes the order
        // of both the runs and the arguments.
        RunnableDispatcher(pair, 7, Receiver1 { x, y, n -> calls += listOf(x, y, n) }, 0).run()
        RunnableDispatcher(OwnerHolder().apply { owner = IndexedReceiver { n, v -> calls += listOf(n, v) } }, 8, "v", 1).run()
        val event = Event()
        RunnableDispatcher(Emitter { e, n -> calls += listOf(e, n) }, event, 9, 2).run()
        val host = object : Host {
            override fun applyUpdate(index: Int, update: Update) { calls += listOf(index, update) }
            override fun applyChange(index: Int, change: Change) { calls += listOf(index, change) }
        }
        val update = Update()
        val change = Change()
        RunnableDispatcher(host, 10, update, 10).run()
        RunnableDispatcher(host, 11, change, 11).run()
        val completer = k()
        RunnableDispatcher(CameraAction { n, c -> calls += listOf(n, c) }, 12, completer, 13).run()
        val value = StateValue<Any>()
        val service = services.ServiceHolder().apply {
            this.service = services.ServiceHolder.Service().apply { handler = Processor { w, v, n -> calls += listOf(w, v, n) } }
        }
        // Kind 99 reaches the service's processor, which gets the pair's two values and then the
        // int.
        RunnableDispatcher(service, 13, android.util.Pair<Any, Any>(5, value), 99).run()

        assertEquals(listOf(listOf("a", "b", 7), listOf(8, "v"), listOf(event, 9), listOf(10, update),
            listOf(11, change), listOf(12, completer), listOf(5, value, 13)), calls)
    }

    @Test
    fun activityResultGoesToTheLaunchedCallbackOnceOrIsParked() {
        val delivered = mutableListOf<Any?>()
        val registry = j()
        // In the setup data, code 1 maps to a key listed in d with an entry in e, code 2 maps to a
        // key with only an old entry in g, and code 3 maps to nothing.
        registry.a[1] = "key"
        registry.a[2] = "parked"
        registry.d += "key"
        registry.e["key"] = e_2().apply { a = e_2.Callback { delivered += it } }
        registry.g["parked"] = "old"

        // Only the first result for code 1 reaches the callback, and the repeat is not delivered.
        RunnableDispatcher(registry, 1, ResultEvent().apply { result = "r1" }, 7).run()
        RunnableDispatcher(registry, 1, ResultEvent().apply { result = "r2" }, 7).run()
        // The result for code 2 goes into f under its key and the old entry in g is dropped, while
        // code 3 changes nothing.
        RunnableDispatcher(registry, 2, ResultEvent().apply { result = "r3" }, 7).run()
        RunnableDispatcher(registry, 3, ResultEvent().apply { result = "r4" }, 7).run()

        assertEquals(listOf("r1"), delivered)
        assertEquals(mapOf("parked" to "r3"), registry.f)
        assertFalse(registry.g.containsKey("parked"))

        val failure = IntentSender.SendIntentException("gone")
        // Kind 8 turns the exception into a result with code 0, which is Activity.RESULT_CANCELED,
        // carrying the exception as an intent extra. That result is stored in g, and f is emptied.
        RunnableDispatcher(registry, 2, failure, 8).run()
        val parked = registry.g["parked"] as ActivityResult
        assertEquals(0, parked.resultCode)
        assertSame(failure, parked.data!!.getSerializableExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION"))
        assertTrue(registry.f.isEmpty())
    }

    @Test
    fun listenerSetSkipsCancelledSubscribersAndRecordsTheFlag() {
        val live = Subscriber<Any?>().apply { value = "live" }
        val cancelled = Subscriber<Any?>().apply { value = "cancelled"; this.cancelled = true }
        val set = CopyOnWriteArraySet(listOf(live, cancelled))
        val invoked = mutableListOf<Any?>()

        RunnableDispatcher(set, 4, SubscriberAction<Any?> { invoked += it }, 9).run()
        // A flag of -1 still runs the action for live subscribers but is not added to listener,
        // which records only the 4.
        RunnableDispatcher(set, -1, SubscriberAction<Any?> { invoked += it }, 9).run()

        assertEquals(listOf("live", "live"), invoked)
        assertEquals(listOf(4), live.listener)
        assertTrue(live.notified)
        // The cancelled subscriber is skipped on both runs, so its action never runs and it is not
        // marked notified.
        assertFalse(cancelled.notified)
    }

    @Test
    fun exposureIndexFailsWhenInactiveAndOtherwiseReplacesTheRunningRequest() {
        val session = Session()
        val pending = Pair2().apply { value = 3 }
        val state = ExposureState().apply { this.session = session; lockHolder = pending }
        val refused = k()
        // With the camera inactive, the request fails with CameraException, the pending lock value
        // is reset to 0 and no listener is registered.
        RunnableDispatcher(state, 2, refused, 12).run()
        assertEquals(0, pending.value)
        val error = runCatching { refused.future.get() }.exceptionOrNull() as ExecutionException
        assertEquals("Camera is not active.", (error.cause as CameraException).message)
        assertTrue(session.resultListeners.isEmpty())

        val earlier = k()
        state.active = true
        state.completer = earlier
        state.listener = ResultListener(1, earlier)
        val completer = k()
        RunnableDispatcher(state, 2, completer, 12).run()
        // When the camera is active, the earlier completer is cancelled and replaced, and a
        // listener for index 2 becomes the session's only listener.
        assertTrue(runCatching { earlier.future.get() }.exceptionOrNull() is CancellationException)
        assertSame(completer, state.completer)
        assertEquals(2, state.listener.index)
        assertSame(state.listener, session.resultListeners.single())
        // The new future is not yet complete when run() returns.
        assertFalse(completer.future.isDone)
    }
}

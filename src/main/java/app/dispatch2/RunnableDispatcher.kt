/*
 * Runs one deferred callback when run() is called, choosing the branch by kind and casting target,
 * intArg and objArg to the types that branch expects. Kinds 0 to 16 each have their own branch,
 * and any other value falls to the final service-processor branch. Because nothing is checked at
 * construction, a kind paired with the wrong arguments fails only when run() executes, with a
 * ClassCastException. Most branches pass intArg and objArg on to one method of target; kinds 7, 8,
 * 9 and 12 hold the only logic of their own.
 */
package app.dispatch2

import app.dispatch.CameraException
import app.dispatch.OwnerHolder
import state.StateValue
import f.e_2
import f.h_2
import d.j
import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.util.Pair
import com.brentvatne.react.VideoManagerModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.toast.ToastModule
import com.google.android.gms.internal.mlkit_vision_face_bundled.o4_2
import com.mrousavy.camera.frameprocessors.FrameProcessor
import com.mrousavy.camera.frameprocessors.VisionCameraProxy
import com.gardalor.WebRTCModule.WebRTCModule
import java.util.concurrent.CopyOnWriteArraySet
import camera.CameraAction
import camera.CaptureHolder
import camera.DeviceHolder
import camera.ResultListener
import camera.Session
import events.Emitter
import events.Event
import receivers.IndexedReceiver
import results.ResultEvent
import services.ServiceHolder
import processing.Processor
import subscription.Subscriber
import subscription.SubscriberAction
import updates.Change
import updates.Host
import updates.Update
import exposure.ExposureState
import locking.Pair2
import androidx.concurrent.futures.k

/**
 * Runnable that performs one of several deferred callbacks, selected by [kind].
 */
public class RunnableDispatcher(public val target: Any?, public val intArg: Int, public val objArg: Any?, public val kind: Int) : java.lang.Runnable {

    /**
     * Takes the object before the int and builds the same instance as the primary constructor.
     * Both overloads exist so callers can pass the two values in either order; the types Int and
     * Any? at each position decide which one applies.
     */
    public constructor(target: Any?, objArg: Any?, intArg: Int, kind: Int) : this(target, intArg, objArg, kind)

    override fun run() {
        when (kind) {
            0 -> {
                // The pair's two halves become the first two arguments, and intArg becomes the
                // third.
                val value = target as PairArgs
                (objArg as Receiver1).handle(value.first, value.second, intArg)
                return
            }
            1 -> {
                ((target as OwnerHolder).owner as IndexedReceiver).dispatch(intArg, objArg)
                return
            }
            2 -> {
                (target as Emitter).emit(objArg as Event, intArg)
                return
            }
            3 -> {
                ToastModule.a(target as ToastModule, objArg as String, intArg)
                return
            }
            4 -> {
                VisionCameraProxy.a(target as VisionCameraProxy, intArg, objArg as FrameProcessor)
                return
            }
            5 -> {
                WebRTCModule.s(target as WebRTCModule, intArg, objArg as Promise)
                return
            }
            6 -> {
                WebRTCModule.r(target as WebRTCModule, intArg, objArg as ReadableMap)
                return
            }
            7 -> run {
                val registry: h_2 = target as j
                val result = (objArg as ResultEvent).result
                // intArg selects a key in registry.a; if it maps to nothing, the result is dropped
                // with no further effect.
                val key = registry.a[intArg] as String?
                if (key == null) {
                    return
                }
                val info = registry.e[key] as e_2?
                if (info != null && info.a != null) {
                    val callback = info.a
                    // The callback fires only if the key was still in registry.d, so a key that
                    // was already removed gets no delivery and repeat results for it are ignored.
                    if (registry.d.remove(key)) {
                        callback.a(result)
                    }
                } else {
                    // With no entry or no callback, the result is stored in registry.f under the
                    // key, and the key is removed from registry.g.
                    registry.g.remove(key)
                    registry.f[key] = result
                }
                return
            }
            8 -> {
                val registry: h_2 = target as j
                val value = objArg as IntentSender.SendIntentException
                // A failed IntentSender launch is reported as a cancelled result, with the
                // exception carried in the intent extra.
                registry.a(intArg, Activity.RESULT_CANCELED, Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", value))
                return
            }
            9 -> {
                // Iterating a CopyOnWriteArraySet walks a snapshot, so subscribers added or
                // removed while actions run do not change this loop.
                val set = target as CopyOnWriteArraySet<Subscriber<Any?>>
                val version = intArg
                val action = objArg as SubscriberAction<Any?>
                val iter = set.iterator()
                while (iter.hasNext()) {
                    val next = iter.next()
                    if (!next.cancelled) {
                        // A version of -1 means nothing is recorded in the subscriber's listener;
                        // cancelled subscribers are skipped entirely and are not marked notified.
                        if (version != -1) {
                            next.listener.add(version)
                        }
                        next.notified = true
                        action.invoke(next.value)
                    }
                }
                return
            }
            10 -> {
                (target as Host).applyUpdate(intArg, objArg as Update)
                return
            }
            11 -> {
                (target as Host).applyChange(intArg, objArg as Change)
                return
            }
            12 -> run {
                val state = target as ExposureState
                val completer = objArg as k
                val session = state.session as Session
                // An inactive camera resets the shared value to 0 under its lock and fails the
                // completer at once, without touching the session.
                if (!state.active) {
                    val lockHolder = state.lockHolder as Pair2
                    synchronized(lockHolder.lock) {
                        lockHolder.value = 0
                    }
                    completer.c(CameraException("Camera is not active."))
                    return
                }
                // clearRunning must come first: the two checks that follow expect the running
                // completer and listener fields to be null by then.
                state.clearRunning()
                o4_2.f(state.completer == null, "mRunningCompleter should be null when starting set a new exposure compensation value")
                o4_2.f(state.listener == null, "mRunningCaptureResultListener should be null when starting set a new exposure compensation value")
                // The listener is built from the requested value in intArg and the completer. Both
                // are stored on the state before the listener is registered and the session is
                // updated.
                val listener = ResultListener(intArg, completer)
                state.listener = listener
                state.completer = completer
                session.addResultListener(listener)
                session.update()
                return
            }
            13 -> {
                (target as CameraAction).perform(intArg, objArg as k)
                return
            }
            14 -> {
                VideoManagerModule.h(target as VideoManagerModule, intArg, objArg as Function1<Any?, Unit>)
                return
            }
            15 -> {
                val holder = target as CaptureHolder
                val session = objArg as CameraCaptureSession
                (holder.callback as CameraCaptureSession.CaptureCallback).onCaptureSequenceAborted(session, intArg)
                return
            }
            16 -> {
                val holder = target as DeviceHolder
                val device = objArg as CameraDevice
                (holder.callback as CameraDevice.StateCallback).onError(device, intArg)
                return
            }
            else -> {
                // Every kind outside 0 to 16 lands here. The pair's first element must be an Int,
                // and its second is a StateValue or null.
                val holder = target as ServiceHolder
                val value = objArg as Pair<*, *>
                (holder.service.handler as Processor).process(value.first as Int, value.second as StateValue<Any>?, intArg)
                return
            }
        }
    }
}

/*
 * Dispatches a deferred action chosen by an integer code and applies it to two loosely typed
 * arguments, which the branches cast to the types they expect. The branches cover camera teardown,
 * session release, capture result delivery, observer bookkeeping, surface termination, image and
 * font callbacks, event emitter hooks and a profiling status overlay. Capture codes 14, 15 and 16
 * create new TaskRunnables with codes 19, 18 and 20 and post them to the capture callbacks'
 * executor, so the user callback runs there and not on the calling thread. A mismatched code and
 * argument pair shows up as a ClassCastException or NullPointerException from the casts and !!
 * operators.
 */
package app.dispatch

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import androidx.concurrent.futures.k
import androidx.lifecycle.D_2
import androidx.lifecycle.E_2
import app.dispatch2.CameraTarget
import app.tasks.ImageSaveTask
import camera.CameraStateOwner
import camera.CaptureRequestSink
import camera.Consumer
import camera.DeferrableSurface
import camera.ObserverRegistry
import camera.ResultHolder
import camera.ResultListener
import camera.ResultObserver
import camera.ResultValue
import capture.CaptureCallbacks
import capture.CaptureOwner
import capture.CaptureState
import capture.SessionOwner
import com.facebook.react.bridge.ReactContext
import com.facebook.react.devsupport.inspector.TracingState
import com.google.android.gms.internal.mlkit_vision_face_bundled.m4_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.o4_2
import fonts.TypefaceCallback
import identifiers.CameraId
import imaging.ImageListener
import io.invertase.firebase.common.ReactNativeFirebaseEventEmitter
import io.invertase.firebase.interfaces.NativeEvent
import loader.LoadItem
import loader.LoaderRequest
import loader.LoaderStore
import logging.Log2
import media.ImageRequest
import surface.SurfaceOutput
import tracing.TracingRequest
import java.util.Objects
import java.util.concurrent.ExecutionException

/**
 * Runs one of several deferred tasks, selected by [taskId], on its two arguments.
 */
class TaskRunnable(val taskId: Int, val firstArg: Any?, val secondArg: Any?) : Runnable {

    /**
     * Codes 0 to 28 select explicit branches; any other value, negatives included, falls through
     * to the tracing overlay branch at the end.
     */
    override fun run() {
        when (taskId) {
            0 -> {
                val request = firstArg as TaskRequest?
                val listener = secondArg as ResultListener?
                listener!!.onResult(request!!)
            }
            // Tears down a camera initializer in a fixed order: the controller store is cleared,
            // the state registry is reset, the executor and handler thread are stopped if a thread
            // exists, and the completer is called last.
            1 -> {
                val initializer = firstArg as CameraInitializer?
                val completer = secondArg as k?
                val cameraController = initializer!!.cameraController
                val store = cameraController.store
                // The store's collections are cleared and count is set to 0 inside store.lock, so
                // code holding that lock never sees a half-emptied store.
                synchronized(store.lock) {
                    store.activeItems.clear()
                    store.pendingItems.clear()
                    store.listeners.clear()
                    store.callbacks.clear()
                    store.count = 0
                }
                cameraController.stateRegistry.reset()
                // The executor is shut down and the thread quit only when the initializer has a
                // handler thread; otherwise both are left as they are.
                if (initializer.handlerThread != null) {
                    val executor = initializer.executor
                    if (executor is ShutdownExecutor) {
                        synchronized(executor.lock) {
                            // The isShutdown check runs under the executor's lock, so shutdown is
                            // skipped if the delegate has already been stopped.
                            if (!executor.delegate.isShutdown)
                                executor.delegate.shutdown()
                        }
                    }
                    val handlerThread = initializer.handlerThread
                    handlerThread!!.quit()
                }
                // completer.b is called with null only after every teardown step above has run.
                completer!!.b(null)
            }
            2 -> {
                val imageCaptureSession = firstArg as ImageCaptureSession?
                val imageCaptureSession2 = secondArg as ImageCaptureSession?
                imageCaptureSession!!.release()
                // The first session must be non-null, but the second is optional and is released
                // only when present.
                if (imageCaptureSession2 != null) {
                    imageCaptureSession2.release()
                }
            }
            3 -> {
                val result = firstArg as TaskResult?
                val consumer = secondArg as ResultListener?
                consumer!!.onResult(result!!)
            }
            4 -> {
                val listeners = firstArg as SurfaceListener?
                val requestEvent = secondArg as SurfaceRequestState?
                listeners!!.notifyState(requestEvent)
            }
            5 -> {
                val preview = firstArg as CameraTarget?
                val cameraInfo = secondArg as CameraId?
                val manager = preview!!.manager
                val isActive = manager.activeCount != 0
                val released = preview.released
                // A new session is acquired only while the manager's activeCount is non-zero and
                // the target has not been released; otherwise the target is left unchanged.
                if (isActive && !released) {
                    // The session is opened on the manager's looper, which must be non-null, and
                    // the target is then added to activeTargets.
                    preview.session = manager.acquireSession(manager.looper!!, preview.eventListener, cameraInfo, false)
                    manager.activeTargets.add(preview)
                }
            }
            6 -> {
                val callback = firstArg as TypefaceCallback?
                val typeface = secondArg as Typeface?
                callback!!.onTypefaceLoaded(typeface)
            }
            7 -> {
                val callback = firstArg as LoaderRequest?
                val loadItem = secondArg as LoadItem?
                ((callback!!.source.owner as LoaderStore).tracker.requests[loadItem!!.uri] as ImageRequest).reload(true)
            }
            8 -> {
                ImageListener.handleBitmap(firstArg as ImageListener, secondArg as Bitmap)
            }

            // Codes 9, 10 and 11 forward to static hooks on the event emitter, passing a Boolean,
            // a ReactContext and a NativeEvent respectively.
            9 -> {
                ReactNativeFirebaseEventEmitter.a(
                    firstArg as ReactNativeFirebaseEventEmitter,
                    secondArg as Boolean
                )
            }

            10 -> {
                ReactNativeFirebaseEventEmitter.c(
                    firstArg as ReactNativeFirebaseEventEmitter,
                    secondArg as ReactContext?
                )
            }

            11 -> {
                ReactNativeFirebaseEventEmitter.d(
                    firstArg as ReactNativeFirebaseEventEmitter,
                    secondArg as NativeEvent?
                )
            }

            12 -> {
                val request = firstArg as ImageRequest?
                val uri = secondArg as Uri
                // loadPending is cleared before loadUri, so the request is no longer marked
                // pending when the load starts.
                request!!.loadPending = false
                request.loadUri(uri)
            }
            13 -> {
                val owner = firstArg as CaptureOwner?
                val image = secondArg as ImageProxy?
                val state = owner!!.captureState
                // Codes 13 to 16 share one pattern: read the owner's capture state, call m4_2.a(),
                // and deliver nothing further once the capture is aborted.
                m4_2.a()
                if (state.aborted) {
                    // Even when the capture is aborted, the delivered image is still closed rather
                    // than passed on.
                    image!!.close()
                } else {
                    // The captureResult future must already be done before the state is marked
                    // complete; the message names the callback order this requires.
                    o4_2.f(state.captureResult.future.isDone, "onImageCaptured() must be called before onFinalResult()")
                    state.markComplete()
                    val callbacks = state.callbacks
                    // Saving runs as an ImageSaveTask on the callbacks' executor rather than on
                    // this thread.
                    callbacks.executor.execute(ImageSaveTask(callbacks, image))
                }
            }
            14 -> {
                val owner = firstArg as CaptureOwner?
                val savedResult = secondArg as SavedResult?
                val state = owner!!.captureState
                m4_2.a()
                if (!state.aborted) {
                    o4_2.f(state.captureResult.future.isDone, "onImageCaptured() must be called before onFinalResult()")
                    state.markComplete()
                    val callbacks = state.callbacks
                    // Code 19, run later on that executor, passes the saved result to
                    // onImageSaved.
                    callbacks.executor.execute(TaskRunnable(19, callbacks, savedResult))
                }
            }
            15 -> {
                val owner = firstArg as CaptureOwner?
                val bitmap = secondArg as Bitmap?
                val state = owner!!.captureState
                m4_2.a()
                // Unlike codes 13, 14 and 16, this branch neither checks the captureResult future
                // nor marks the state complete before posting code 18.
                if (!state.aborted) {
                    val callbacks = state.callbacks
                    callbacks.executor.execute(TaskRunnable(18, callbacks, bitmap))
                }
            }
            16 -> {
                val owner = firstArg as CaptureOwner?
                val error = secondArg as ImageCaptureError?
                val state = owner!!.captureState
                m4_2.a()
                if (!state.aborted) {
                    o4_2.f(state.captureResult.future.isDone, "onImageCaptured() must be called before onFinalResult()")
                    state.markComplete()
                    m4_2.a()
                    val callbacks = state.callbacks
                    // Code 20, run on the callbacks' executor, delivers the error to the user
                    // callback.
                    callbacks.executor.execute(TaskRunnable(20, callbacks, error))
                }
            }
            17 -> {
                val capturePipeline = firstArg as SessionOwner?
                val captureState = secondArg as CaptureState?
                capturePipeline!!.pendingCaptures.remove(captureState)
            }
            18 -> {
                val pipeline = firstArg as CaptureCallbacks?
                val bitmap = secondArg as Bitmap?
                val callback = pipeline!!.callback
                // When there is no callback, the postview bitmap is silently dropped, whereas code
                // 20 throws in the same case.
                if (callback != null)
                    callback.onPostviewBitmapAvailable(bitmap)
            }
            19 -> {
                val pipeline = firstArg as CaptureCallbacks?
                val savedResult = secondArg as SavedResult?
                val callback = pipeline!!.callback
                // A null callback or saved result throws NullPointerException before onImageSaved
                // is reached.
                Objects.requireNonNull(callback)
                Objects.requireNonNull(savedResult)
                callback!!.onImageSaved(savedResult!!)
            }
            20 -> {
                val pipeline = firstArg as CaptureCallbacks?
                val error = secondArg as ImageCaptureError?
                val callback = pipeline!!.callback
                // A missing callback raises IllegalStateException with the one-callback message
                // instead of discarding the error.
                if (callback != null)
                    callback.onError(error)
                else
                    throw IllegalStateException("One and only one callback is allowed.")
            }
            21 -> {
                val listener = firstArg as CameraStateOwner?
                val observer = secondArg as E_2?
                listener!!.cameraInfo().cameraState().i(observer)
            }
            22 -> {
                // The observer is unregistered from the session's controller.
                val session = firstArg as CaptureRequestSink?
                val observer = secondArg as ResultObserver?
                session!!.controller().unregister(observer)
            }
            23 -> {
                val observers = firstArg as ObserverRegistry?
                val owner = secondArg as CameraStateOwner?
                synchronized(observers!!.lock) {
                    observers.owners.remove(owner)
                    if (observers.owners.isEmpty()) {
                        // Precondition: releaseCompleter must be set whenever the owner set
                        // becomes empty here. After the call, the completer and its future are
                        // both cleared to null.
                        observers.releaseCompleter!!.b(null)
                        observers.releaseCompleter = null
                        observers.releaseFuture = null
                    }
                }
            }
            24 -> {
                val holder = firstArg as ResultHolder?
                val consumer = secondArg as Consumer?
                try {
                    // The holder's future value is passed to onValue; an ExecutionException or
                    // InterruptedException raised while reading it goes to onError instead.
                    consumer!!.onValue(holder!!.future.value)
                } catch (e: ExecutionException) {
                    consumer!!.onError(e)
                } catch (e: InterruptedException) {
                    consumer!!.onError(e)
                }
            }
            25 -> {
                val deferrable = firstArg as DeferrableSurface?
                val str = secondArg as String?
                try {
                    // Waits for the termination future, then logs the active count decremented by
                    // one alongside the total count; for example, 3 active and 5 total are logged
                    // as 2 and 5.
                    deferrable!!.terminationFuture.get()
                    deferrable.logCounts(
                        DeferrableSurface.activeCount.decrementAndGet(),
                        DeferrableSurface.totalCount.get(),
                        "Surface terminated"
                    )
                } catch (e: Exception) {
                    // On failure, the stack trace string passed in as the second argument is
                    // logged. An IllegalArgumentException wrapping the cause is then thrown,
                    // carrying the surface's closed flag and use count as read under its lock.
                    Log2.error("DeferrableSurface", "Unexpected surface termination for $deferrable\nStack Trace:\n$str")
                    synchronized(deferrable!!.lock) {
                        throw IllegalArgumentException(
                            java.lang.String.format(
                                "DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.",
                                deferrable,
                                deferrable.closed,
                                deferrable.useCount
                            ), e
                        )
                    }
                }
            }
            26 -> {
                val output = firstArg as SurfaceOutput?
                val consumer = secondArg as Consumer?
                val result = (output!!.source as D_2).d() as ResultValue?
                if (result != null) {
                    consumer!!.onValue(result.value)
                }
            }
            27 -> {
                val output = firstArg as SurfaceOutput?
                val completer = secondArg as k?
                val result = (output!!.source as D_2).d() as ResultValue?
                if (result == null) {
                    completer!!.c(IllegalStateException("Observable has not yet been initialized with a value."))
                } else {
                    completer!!.b(result.value)
                }
            }
            28 -> {
                val entry = firstArg as Map.Entry<*, *>?
                val result = secondArg as ResultValue?
                val consumer = entry!!.key as Consumer?
                consumer!!.onValue(result!!.value)
            }
            else -> {
                val request = firstArg as TracingRequest?
                val tracingState = secondArg as TracingState?
                if (request!!.indicator != null) {
                    val context = request.indicator!!.context
                    val dialog = request.indicator!!.dialog
                    if (tracingState === TracingState.ENABLED_IN_CDP_MODE) {
                        dialog.hide()
                    } else {
                        if (tracingState === TracingState.ENABLED_IN_BACKGROUND_MODE) {
                            (request.indicator!!.statusIndicator.getBackground() as GradientDrawable).setColor(Color.RED)
                            request.indicator!!.statusLabel.text = "Profiling Active"
                            // The hint depends on whether the device reports a touchscreen: a tap
                            // prompt if it does, a menu-key prompt if it does not.
                            request.indicator!!.tooltipLabel.text = if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) "Tap to open" else "Press ☰ to open"
                        } else {
                            (request.indicator!!.statusIndicator.getBackground() as GradientDrawable).setColor(Color.GRAY)
                            request.indicator!!.statusLabel.text = "Profiling Stopped"
                            request.indicator!!.tooltipLabel.text = if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) "Tap to restart" else "Press ☰ to restart"
                        }
                        dialog.show()
                    }
                }
                if (request.indicator != null) {
                    // The indicator is refreshed with the request's details after the status text
                    // is set.
                    request.indicator!!.update(request.details)
                }
                // The CDP check runs again after the update, so the final dialog visibility
                // matches the tracing mode: hidden in CDP mode, shown otherwise.
                if (tracingState === TracingState.ENABLED_IN_CDP_MODE) {
                    if (request.indicator != null) {
                        request.indicator!!.dialog.hide()
                    }
                } else {
                    if (request.indicator != null) {
                        request.indicator!!.dialog.show()
                    }
                }
            }
        }
    }
}

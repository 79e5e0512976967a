/*
 * Packs a numeric action code and a target object into one Runnable, so many unrelated deferred
 * actions can share a single class. run() switches on the code, casts the target to the type that
 * action expects, and calls the matching handler. Each constructor fixes the code, so a target of
 * the wrong type fails with a ClassCastException only when the runnable executes. Most actions
 * hand the target to a static method on its own type. The rest do the work here: starting screen
 * capture, reporting renegotiation, stopping audio, running a pooled statement in a transaction,
 * or starting a constraint-tracked delegate worker.
 */
package com.gardalor.WebRTCModule

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import androidx.work.WorkerParameters
import androidx.work.impl.workers.ConstraintTrackingWorker
import app.notifee.core.Notifee
import callbacks.CallbackHolder
import com.facebook.react.bridge.Arguments
import com.facebook.react.uimanager.UIManagerModule
import com.swmansion.gesturehandler.core.FlingGestureHandler
import com.swmansion.gesturehandler.core.HoverGestureHandler
import com.swmansion.gesturehandler.core.LongPressGestureHandler
import com.swmansion.gesturehandler.core.PanGestureHandler
import com.swmansion.gesturehandler.core.TapGestureHandler
import com.swmansion.gesturehandler.react.RNGestureHandlerModule
import com.swmansion.gesturehandler.react.RNGestureHandlerRootHelper
import com.swmansion.reanimated.Utils
import com.swmansion.rnscreens.NativeProxy
import com.swmansion.rnscreens.Screen
import com.swmansion.rnscreens.ScreenContainer
import com.swmansion.rnscreens.ScreenFragmentWrapper
import com.swmansion.rnscreens.ScreenStack
import com.swmansion.rnscreens.gamma.stack.header.StackHeaderCoordinatorLayout
import com.swmansion.rnscreens.gamma.stack.host.StackContainer
import com.swmansion.rnscreens.gamma.stack.host.StackHost
import com.swmansion.worklets.AndroidUIScheduler
import database.Database
import database.StatementPool
import entries.Entry
import events.EventHolder
import futures.Cancelled
import holders.Wrapper
import logging.Log2
import media.AudioSource
import media.Listener
import network.NetRtpClientTask
import org.webrtc.MediaStreamTrack
import org.webrtc.VideoTrack
import storage.EntryHolder
import support.ChannelCloser
import support.RunnableHolder
import tasks.Pending
import util.StateUtil
import work.Failure
import work.Retry
import work.WorkLogger
import work.WorkerCreator
import workimpl.WorkManagerImpl
import workmodel.ConstraintTracker
import workmodel.Pool
import workmodel.SurfaceResultHolder
import worktags.Tag

/**
 * Runs one of several queued actions, selected by [kind], against [target].
 */
class DispatchRunnable : Runnable {
    /**
     * Selects the action in run(). Codes 0 to 28 map to run0 to run28, and any other value,
     * negative or larger, falls through to run29.
     */
    val kind: Int
    /**
     * Object the chosen action casts and acts on; a null target makes any of the non-null casts
     * below throw.
     */
    val target: Any?

    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    /**
     * Always selects action 0 for a screen-share result; the Activity argument is not stored.
     */
    constructor(dispatchRunnable: ActivityResultHandler, routeChangedHandler: Activity?) {
        kind = 0
        target = dispatchRunnable
    }

    /**
     * Always selects action 17, which does nothing, so the Boolean is ignored and the holder is
     * only kept as the target.
     */
    constructor(holder: SurfaceResultHolder, deviceEnter: Boolean) {
        kind = 17
        target = holder
    }

    override fun run() {
        when (kind) {
            0 -> run0()
            1 -> run1()
            2 -> run2()
            3 -> run3()
            4 -> run4()
            5 -> run5()
            6 -> run6()
            7 -> run7()
            8 -> run8()
            9 -> run9()
            10 -> run10()
            11 -> run11()
            12 -> run12()
            13 -> run13()
            14 -> run14()
            15 -> run15()
            16 -> run16()
            17 -> run17()
            18 -> run18()
            19 -> run19()
            20 -> run20()
            21 -> run21()
            22 -> run22()
            23 -> run23()
            24 -> run24()
            25 -> run25()
            26 -> run26()
            27 -> run27()
            28 -> run28()
            else -> run29()
        }
    }

    /**
     * Creates a screen-share track sized to the full display, then either attaches it to the
     * request or rejects the request's promise.
     */
    private fun run0() {
        val target = target as ActivityResultHandler
        val osc = MediaProjectionService.q
        // Creates the shared helper on first use; later runs reuse the existing instance.
        if (ScreenCaptureHelper.instance == null) {
            ScreenCaptureHelper.instance = ScreenCaptureHelper()
        }

        val request = target.target as ScreenShareRequest

        val context = request.reactContext
        // Requires a current activity; the !! throws if the app has none at this moment.
        val activity = context.currentActivity!!

        val displayMetrics = DisplayMetrics()
        val windowManager = activity.application.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        @Suppress("DEPRECATION") val display =
            windowManager.defaultDisplay

        // getRealMetrics does not subtract system bars, so a 1080x2400 panel yields 1080 and 2400
        // even while bars cover part of it.
        @Suppress("DEPRECATION") display.getRealMetrics(displayMetrics)

        val recordingWidth = displayMetrics.widthPixels
        val recordingHeight = displayMetrics.heightPixels
        val currentActivity = context.currentActivity

        val intent = request.intent
        val screenTrack: VideoTrack? = request.createScreenTrack(
            ScreenTrackParams(
                currentActivity,
                recordingWidth,
                recordingHeight,
                intent
            )
        )

        // A null track rejects the promise; the !! assumes the request still holds one.
        if (null == screenTrack) {
            val promise = request.promise!!
            promise.reject(RuntimeException("ScreenTrack is null."))
        } else {
            // The request and code 1 go to a DispatchAdapter, which receives the outcome of adding
            // the track.
            request.addTracks(
                arrayOf<MediaStreamTrack>(screenTrack),
                DispatchAdapter(1, request)
            )
        }

        // Both fields are cleared after either branch, so a later run on the same request finds no
        // promise, and in the null-track case its !! would throw.
        request.intent = null
        request.promise = null
    }

    /**
     * Tells JavaScript that this peer connection needs renegotiation, keyed by pcId so listeners
     * can match the connection.
     */
    private fun run1() {
        val observer = target as PeerConnectionObserver

        val params = Arguments.createMap()

        params.putInt("pcId", observer.peerConnectionId)
        observer.webRTCModule.sendEvent("peerConnectionOnRenegotiationNeeded", params)
    }

    /**
     * Codes 2 to 13 only forward the target to a static method of its own class, where the work
     * lives.
     */
    private fun run2() {
        FlingGestureHandler.b(target as FlingGestureHandler)
    }

    private fun run3() {
        HoverGestureHandler.b(target as HoverGestureHandler)
    }

    private fun run4() {
        LongPressGestureHandler.b(target as LongPressGestureHandler)
    }

    private fun run5() {
        PanGestureHandler.b(target as PanGestureHandler)
    }

    private fun run6() {
        TapGestureHandler.b(target as TapGestureHandler)
    }

    private fun run7() {
        RNGestureHandlerModule.a(target as RNGestureHandlerModule)
    }

    private fun run8() {
        RNGestureHandlerRootHelper.a(target as RNGestureHandlerRootHelper)
    }

    private fun run9() {
        Utils.a(target as Array<Runnable>)
    }

    private fun run10() {
        NativeProxy.a(target as Screen)
    }

    private fun run11() {
        ScreenContainer.a(target as ScreenContainer)
    }

    private fun run12() {
        ScreenStack.h(target as ScreenFragmentWrapper)
    }

    private fun run13() {
        AndroidUIScheduler.a(target as AndroidUIScheduler)
    }

    private fun run14() {
        // Runs the held task at most once per success: the field is cleared after run(), so a
        // second dispatch does nothing, but if the task throws the field stays set and a later
        // dispatch runs it again.
        val holder = target as RunnableHolder
        val runnable = holder.task

        if (runnable != null) {
            runnable.run()
            holder.task = null
        }
    }

    private fun run15() {
        ChannelCloser.close(target as ChannelCloser)
    }

    private fun run16() {
        // Acts on the position StateUtil gives for the state: position 1 sets state 1 and releases
        // the source, position 2 only logs, and any other position does nothing.
        val audioSource = target as AudioSource

        when (StateUtil.indexOf(audioSource.state)) {
            1 -> {
                audioSource.setState(1)
                audioSource.release()
            }

            2 -> {
                Log2.warn(
                    "AudioSource",
                    "AudioSource is released. Calling stop() is a no-op."
                )
            }
        }
    }

    private fun run17() {
        // A surface result holder has nothing to run.
    }

    private fun run18() {
        // Always sets the paused flag, but flushes only when the state is exactly 2.
        val audioSource = (target as Wrapper).source as AudioSource
        audioSource.paused = true
        if (audioSource.state == 2) {
            audioSource.flush()
        }
    }

    private fun run19() {
        (this.target as NetRtpClientTask).start()
    }

    private fun run20() {
        startDelegate(this.target as ConstraintTrackingWorker)
    }

    private fun run21() {
        // Android requires FLAG_ACTIVITY_NEW_TASK on an intent started from a non-Activity
        // context, so whoever built this intent must have set it.
        val intent = target as Intent
        val context = Notifee.getContext()
        context.startActivity(intent)
    }

    private fun run22() {
        StackHeaderCoordinatorLayout.l(target as StackHeaderCoordinatorLayout)
    }

    private fun run23() {
        (target as EventHolder).execute()
    }

    private fun run24() {
        val pending = target as Pending
        pending.complete()
    }

    private fun run25() {
        // Runs one pooled statement in a transaction. The database is opened first, and commit
        // happens only if execute returns. The finally block ends the transaction and returns the
        // statement to the pool even when execute throws, so a failed execute ends without a
        // commit.
        val startEntry = (target as EntryHolder).value as Entry
        val db = startEntry.database as Database
        db.open()
        val defaultStatementPool: StatementPool = startEntry.pool as Pool

        val preparedStatement = defaultStatementPool.acquire()
        db.begin()
        try {
            preparedStatement.execute()
            db.commit()
        } finally {
            db.end()
            defaultStatementPool.release(preparedStatement)
        }
    }

    private fun run26() {
        (target as CallbackHolder).execute()
    }

    private fun run27() {
        StackContainer.a(target as StackContainer)
    }

    private fun run28() {
        StackHost.a(target as StackHost)
    }

    /**
     * Also handles every code outside 0 to 28; it flushes pending view updates with batch id -1.
     */
    private fun run29() {
        (target as UIManagerModule).uiImplementation.dispatchViewUpdates(-1)
    }

    /**
     * Starts the worker named in the tracking worker's input and settles its future. A cancelled
     * future stops at once. A missing class name, a worker that cannot be created, or a missing
     * work spec each set Failure. Unmet constraints set Retry. Otherwise the delegate's own future
     * is watched through a listener.
     */
    private fun startDelegate(trackingWorker: ConstraintTrackingWorker) {
        // Checks cancellation first, so no delegate is created for work already cancelled.
        if (trackingWorker.future.value is Cancelled) {
            return
        }

        val className = trackingWorker.X.b
            .getString(
                "androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME"
            )

        val logger = WorkLogger.get()

        // A null name and an empty name are treated alike and logged as an error.
        if (className == null || className.isEmpty()) {
            logger.logError(Tag.TAG, "No worker to delegate to.")
            trackingWorker.future.set(Failure())
            return
        }

        val mContext: Context = trackingWorker.q
        val mWorkerParameters: WorkerParameters = trackingWorker.m0

        val worker = WorkerCreator.createWorker(mContext, className, mWorkerParameters)

        // The delegate is stored before the null check, so a failed creation leaves the field
        // null.
        trackingWorker.delegate = worker

        if (worker == null) {
            logger.log(Tag.TAG, "No worker to delegate to.")
            trackingWorker.future.set(Failure())
            return
        }

        val inst = WorkManagerImpl.getInstance(trackingWorker.q)
        val stringId = trackingWorker.X.a.toString()
        val workSpecDao = inst.database.workSpecDao()
        val workSpec = workSpecDao.getWorkSpec(stringId)

        if (workSpec == null) {
            trackingWorker.future.set(Failure())
            return
        }

        // The tracker gets only this one spec, so the check below concerns this work alone.
        val constraintTracker =
            ConstraintTracker(inst.trackers, trackingWorker)

        constraintTracker.replaceSpecs(listOf(workSpec))

        val stringId2 = trackingWorker.X.a.toString()

        if (!constraintTracker.constraintsMet(stringId2)) {
            logger.log(
                Tag.TAG,
                "Constraints not met for delegate $className. Requesting retry."
            )
            trackingWorker.future.set(Retry())
            return
        }

        logger.log(Tag.TAG, "Constraints met for delegate $className")

        try {
            // Only a throw from the startWork call itself reaches the catch below; later outcomes
            // arrive through the listener.
            val future = trackingWorker.delegate!!.startWork()

            // addListener runs the listener once the delegate's future completes, on the executor
            // given as its second argument.
            future.addListener(
                Listener(17, trackingWorker, future),
                trackingWorker.X.c
            )

            return
        } catch (th: Throwable) {
            val tag = Tag.TAG
            val m = "Delegated worker $className threw exception in startWork."
            // The stack trace is written only when the logger level is at or below debug.
            if (logger.level <= Log.DEBUG) {
                Log.d(tag, m, th)
            }

            // The o0 flag is read while holding the n0 lock; when it is set the exception yields
            // Retry, otherwise Failure.
            synchronized(trackingWorker.n0) {
                if (trackingWorker.o0) {
                    logger.log(tag, "Constraints were unmet, Retrying.")
                    trackingWorker.future.set(Retry())
                    return
                }
                trackingWorker.future.set(Failure())
                return
            }
        }
    }
}

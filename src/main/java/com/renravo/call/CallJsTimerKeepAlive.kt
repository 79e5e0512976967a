/*
 * Keeps one headless JS task open while a call is active. attachReactContext stores the React
 * context and calls acquire right away when a CallService instance exists. acquire starts a task
 * under TASK_KEY unless the stored task is still running; release finishes that task and clears
 * its id. Because both run their bodies on the UI thread, taskId is only touched there.
 */
package com.renravo.call

import jstasks.DefaultRetryPolicy
import jstasks.HeadlessTaskConfig
import jstasks.HeadlessTaskContext
import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableNativeMap
import com.google.android.gms.internal.mlkit_vision_face_bundled.HeadlessTaskContexts

/**
 * Holds a long-running headless JS task so JS timers keep running.
 * acquire() and release() do their work on the UI thread.
 */
object CallJsTimerKeepAlive {

    const val TASK_KEY = "CallJsTimerKeepAlive"

    /**
     * 4 × 60 × 60 × 1000 = 14,400,000 ms, passed as the third HeadlessTaskConfig argument.
     */
    private const val MAX_HOLD_MS = 4 * 60 * 60 * 1000L

    /**
     * Written from the module's initialize and read inside UI-thread blocks, so it is Volatile.
     */
    @Volatile
    private var reactContext: ReactApplicationContext? = null

    /**
     * Null when no task is held, or when the last start threw.
     */
    private var taskId: Int? = null

    fun attachReactContext(context: ReactApplicationContext) {
        reactContext = context
        if (CallService.instance != null) {
            acquire()
        }
    }


    fun acquire() {
        UiThreadUtil.runOnUiThread {
            // With no stored context or no active instance, acquire does nothing, and nothing here
            // retries it later.
            val context: ReactContext = reactContext ?: return@runOnUiThread
            if (!context.hasActiveReactInstance()) return@runOnUiThread

            val scheduler: HeadlessTaskContext = HeadlessTaskContexts.forContext(context)
            val current = taskId

            // Avoids starting a duplicate task when acquire runs again while one is still running.
            if (current != null && scheduler.isTaskRunning(current)) return@runOnUiThread

            taskId = try {
                scheduler.startTask(
                    HeadlessTaskConfig(
                        TASK_KEY,
                        WritableNativeMap(),
                        MAX_HOLD_MS,
                        true,
                        DefaultRetryPolicy,
                    )
                )
            } catch (e: Exception) {
                Log.w("CallJsTimerKeepAlive", "acquire failed: ${e.message}")
                null
            }.also { Log.w("CallJsTimerKeepAlive", "acquired taskId=$it") }
        }
    }

    fun release() {
        UiThreadUtil.runOnUiThread {
            val current = taskId ?: return@runOnUiThread
            // Cleared before the context check, so if no context is stored the id is forgotten
            // without finishTask being called.
            taskId = null

            val context = reactContext
            if (context == null) {
                return@runOnUiThread
            }

            HeadlessTaskContexts.forContext(context).finishTask(current)
            Log.w("CallJsTimerKeepAlive", "released taskId=$current")
        }
    }
}

package com.renravo

import android.content.Context
import android.util.Log

import java.io.File

import org.json.JSONObject

/**
 * Crash capture for diagnostics.
 *
 * A Java UncaughtExceptionHandler writes a small JSON marker file, which is
 * read and cleared the next time the process runs.
 */
object DiagNativeCrash {
    private const val FILE_NAME = "diag-native-crash.json"
    /**
     * Stops repeated install calls from wrapping the handler around itself.
     */
    private var installed = false

    private fun file(context: Context) =
        File(context.filesDir, FILE_NAME)

    /** Returns and clears a pending marker if present. */
    fun consume(context: Context): String? = try {
        val f = file(context)
        if (!f.exists()) {
            null
        } else {
            val text = f.readText()
            f.delete()
            text
        }
    } catch (_: Throwable) {
        null
    }

    /**
     * Installs the marker writer. Writing happens on the crashing thread
     * before the previous default handler runs.
     */
    fun install(context: Context) {
        if (installed) return
        installed = true
        val appContext = context.applicationContext
        // Kept so the earlier crash handling still runs after the marker is written.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            try {
                val payload = JSONObject()
                payload.put("platform", "android")
                payload.put(
                    "message",
                    "${e.javaClass.name}: ${e.message ?: ""}",
                )
                payload.put(
                    "stack",
                    Log.getStackTraceString(e).take(16384),
                )
                payload.put("thread", thread.name)
                payload.put("at", System.currentTimeMillis())
                // Overwrites the file, so only the latest crash is kept.
                file(appContext).writeText(payload.toString())
            } catch (_: Throwable) {
                // Never let diagnostics break the crash path.
            }
            // Runs even when writing the marker failed.
            previous?.uncaughtException(thread, e)
        }
    }
}

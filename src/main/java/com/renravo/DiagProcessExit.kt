/*
 * Reads the system's record of earlier exits of this app's main process and turns each new,
 * relevant one into a JSON object, returning them together as one JSON array string. consume keeps
 * a timestamp high-water mark in SharedPreferences so an exit is picked up only once, then hands
 * each record to entryFor. entryFor sorts the exit reason into a kind and level, builds a message
 * with reasonName and signalName, and attaches a size-capped trace on newer platforms. Old
 * platforms, no new exits or any failure all yield null.
 */
package com.renravo

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

object DiagProcessExit {
    private const val PREFS = "diag_process_exit"
    /**
     * Holds the newest exit timestamp already handled; the default of 0 means the first run takes
     * every record in the fetched window.
     */
    private const val KEY_LAST_TS = "last_exit_ts"
    /**
     * The system is asked for at most 16 records, so unreported exits older than that window are
     * never seen.
     */
    private const val MAX_RECORDS = 16
    /**
     * 16 KiB, i.e. 16384 bytes of trace text at most per entry.
     */
    private const val TRACE_CAP = 16 * 1024

    /**
     * Returns a JSON array string of new exit entries, or null when there is nothing to report or
     * anything fails.
     */
    fun consume(context: Context): String? {
        // The exit-history API and ApplicationExitInfo only exist from API 30 (R).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val lastTs = prefs.getLong(KEY_LAST_TS, 0L)

            // A pid of 0 asks for exits of any process of the package.
            val history = am.getHistoricalProcessExitReasons(context.packageName, 0, MAX_RECORDS)
            // Keeps only the main process, whose name equals the package name, and only exits
            // newer than the mark; with lastTs 1000 and records at 900, 1200 and 1500, the 1200
            // and 1500 ones remain.
            val fresh = history.filter { it.processName == context.packageName && it.timestamp > lastTs }
            if (fresh.isEmpty()) return null

            // The mark moves to the newest kept timestamp (1500 in the example) before entries are
            // built, so records that entryFor drops are not looked at again.
            prefs.edit().putLong(KEY_LAST_TS, fresh.maxOf { it.timestamp }).apply()
            val out = JSONArray()
            for (info in fresh) entryFor(info)?.let { out.put(it) }
            // An array left empty because every record was dropped is reported as null, the same
            // as having no records.
            if (out.length() == 0) null else out.toString()
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * Builds one entry with message, kind, level, time and a context object; any reason code not
     * listed below returns null and is left out of the report.
     */
    private fun entryFor(info: ApplicationExitInfo): JSONObject? {
        val reason = reasonName(info.reason)
        val (kind, level) =
            when (info.reason) {
                // Crashes, ANRs, signals and failed startup are reported as fatal crashes.
                ApplicationExitInfo.REASON_CRASH_NATIVE,
                ApplicationExitInfo.REASON_CRASH,
                ApplicationExitInfo.REASON_ANR,
                ApplicationExitInfo.REASON_SIGNALED,
                ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
                -> "crash" to "fatal"
                // Memory pressure, user or system stops and other listed reasons are reported as
                // warning logs.
                ApplicationExitInfo.REASON_LOW_MEMORY,
                ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
                ApplicationExitInfo.REASON_USER_REQUESTED,
                ApplicationExitInfo.REASON_USER_STOPPED,
                ApplicationExitInfo.REASON_PERMISSION_CHANGE,
                ApplicationExitInfo.REASON_DEPENDENCY_DIED,
                ApplicationExitInfo.REASON_OTHER,
                ->"log" to "warn"
                else -> return null
            }

        // Signal-based reasons carry the signal number in status; a REASON_SIGNALED exit with
        // status 9 gives "app_exit: REASON_SIGNALED: SIGKILL".
        val message =
            when (info.reason) {
                ApplicationExitInfo.REASON_SIGNALED -> "app_exit: $reason: ${signalName(info.status)}"
                ApplicationExitInfo.REASON_CRASH_NATIVE -> "app_exit: $reason: crash due to ${signalName(info.status)}"
                else -> "app_exit: $reason"
            }

        return JSONObject().apply {
                put("message", message)
                put("kind", kind)
                put("level", level)
                // The exit time as reported by the system, in milliseconds.
                put("at", info.timestamp)
                put(
                    "context",
                    JSONObject().apply {
                            put("reason_code", info.reason)
                            put("status", info.status)
                            put("importance", info.importance)
                            put("pss_kb", info.pss)
                            put("rss_kb", info.rss)
                            // A description, when present, is cut to its first 300 characters.
                            info.description?.let { put("description", it.take(300)) }
                        },
                )
                // getTraceInputStream only exists from API 31 (S).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        // The stream is null when the system kept no trace for this exit, and then
                        // no stack is added.
                        info.traceInputStream?.use { stream ->
                            val buf = ByteArray(TRACE_CAP + 1)
                            var n = 0
                            // read may return fewer bytes than asked, so reading repeats until the
                            // buffer is full or the stream ends (-1).
                            while (n < buf.size) {
                                val r = stream.read(buf, n, buf.size - n)
                                if (r < 0) break
                                n += r
                            }
                            if (n > 0) {
                                // A 20000-byte trace fills all 16385 bytes, so it is marked
                                // truncated and 16384 are kept; a 16384-byte trace hits the end
                                // first and is kept whole.
                                val truncated = n > TRACE_CAP
                                val len = if (truncated) TRACE_CAP else n
                                // A cut at the cap can split a multi-byte character; the decoder
                                // replaces that broken tail rather than failing.
                                put("stack", String(buf, 0, len, Charsets.UTF_8))
                                if (truncated)
                                    (get("context") as JSONObject).put("trace_truncated", true)
                            }
                        }
                    } catch (_: Throwable) {}
                }
            }
    }

    /**
     * Codes not listed fall back to the raw number, e.g. 99 becomes "REASON_99".
     */
    private fun reasonName(code: Int): String =
        when (code) {
            ApplicationExitInfo.REASON_SIGNALED -> "REASON_SIGNALED"
            ApplicationExitInfo.REASON_LOW_MEMORY -> "REASON_LOW_MEMORY"
            ApplicationExitInfo.REASON_CRASH -> "REASON_CRASH"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "REASON_CRASH_NATIVE"
            ApplicationExitInfo.REASON_ANR -> "REASON_ANR"
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "REASON_INITIALIZATION_FAILURE"
            ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "REASON_PERMISSION_CHANGE"
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "REASON_EXCESSIVE_RESOURCE_USAGE"
            ApplicationExitInfo.REASON_USER_REQUESTED -> "REASON_USER_REQUESTED"
            ApplicationExitInfo.REASON_USER_STOPPED -> "REASON_USER_STOPPED"
            ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "REASON_DEPENDENCY_DIED"
            ApplicationExitInfo.REASON_OTHER -> "REASON_OTHER"
            else -> "REASON_$code"
        }

    /**
     * Unlisted numbers become "signal N", e.g. 15 gives "signal 15".
     */
    private fun signalName(sig: Int): String =
        when (sig) {
            4 -> "SIGILL"
            5 -> "SIGTRAP"
            6 -> "SIGABRT"
            7 -> "SIGBUS"
            8 -> "SIGFPE"
            9 -> "SIGKILL"
            11 -> "SIGSEGV"
            13 -> "SIGPIPE"
            else -> "signal $sig"
        }
}

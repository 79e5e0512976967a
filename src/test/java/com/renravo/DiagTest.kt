/*
 * Covers three diagnostics helpers. The first is the uncaught-exception handler, which writes a
 * crash file and then passes the exception on. The second is the reader of process exit records,
 * which returns only records newer than its last read. The third is the move of stored credentials
 * from the old plain preferences into the secure store. Each test resets the static state it
 * depends on through reflection, because these objects keep that state for the whole process.
 */
package com.renravo

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DiagTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Test
    fun uncaughtExceptionLeavesMarkerAndChainsToPreviousHandler() {
        // Set by the handler installed just below, which plays the previous handler and so shows
        // that the crash handler passes the exception on.
        var chained: Throwable? = null
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> chained = e }
        try {
            // Clears the installed flag so install runs again in this process, even if an earlier
            // test already installed it.
            DiagNativeCrash::class.java.getDeclaredField("installed").apply { isAccessible = true }
                .setBoolean(DiagNativeCrash, false)
            DiagNativeCrash.install(app)
            // The throw happens on a named thread so the file records that name; join waits until
            // the handler has finished writing.
            val thread = Thread({ throw IllegalStateException("boom") }, "worker-7")
            thread.start()
            thread.join()

            val text = File(app.filesDir, "diag-native-crash.json").readText()
            val json = JSONObject(text)
            assertEquals("android", json.getString("platform"))
            assertEquals("java.lang.IllegalStateException: boom", json.getString("message"))
            assertEquals("worker-7", json.getString("thread"))
            assert(json.getString("stack").contains("IllegalStateException"))
            assert(json.getLong("at") > 0)
            assertEquals("boom", chained?.message)
            assertEquals(text, DiagNativeCrash.consume(app))
            assertNull(DiagNativeCrash.consume(app))
        } finally {
            // Restored in finally so later tests get the runner's handler back even when an assert
            // fails.
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test
    fun processExitsNewerThanWatermarkComeBackOnce() {
        val am = shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        fun exit(process: String, reason: Int, at: Long, status: Int = 0) =
            am.addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder().setProcessName(process).setReason(reason)
                    .setTimestamp(at).setStatus(status).build())
        // Four records are added: a main-process native crash at 2000 with status 11, low memory
        // at 1000, a crash in the :remote process at 3000, and a freezer exit at 1500. Only two
        // come back, and neither the other process's record nor the freezer exit is among them.
        exit(app.packageName, ApplicationExitInfo.REASON_CRASH_NATIVE, 2000, status = 11)
        exit(app.packageName, ApplicationExitInfo.REASON_LOW_MEMORY, 1000)
        exit("${app.packageName}:remote", ApplicationExitInfo.REASON_CRASH, 3000)
        exit(app.packageName, ApplicationExitInfo.REASON_FREEZER, 1500)

        val entries = JSONArray(DiagProcessExit.consume(app))
        assertEquals(2, entries.length())
        val byMessage = (0 until entries.length()).map { entries.getJSONObject(it) }.associateBy { it.getString("message") }
        // The native crash is reported at level fatal with a message that names the signal; low
        // memory is only warn.
        val native = byMessage.getValue("app_exit: REASON_CRASH_NATIVE: crash due to SIGSEGV")
        assertEquals("fatal", native.getString("level"))
        assertEquals("warn", byMessage.getValue("app_exit: REASON_LOW_MEMORY").getString("level"))
        // The watermark now sits at the newest record read, so a second read finds nothing.
        assertNull(DiagProcessExit.consume(app))
    }

    @Test
    fun legacyCredentialsMoveToTheSecureStore() {
        // Clears the cached store so that get builds it again and performs the move.
        ChatAuthPrefs::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(ChatAuthPrefs, null)
        app.getSharedPreferences("chat_auth", Context.MODE_PRIVATE).edit()
            .putString("auth_token", "tok").putString("api_base_url", "http://127.0.0.1:1").commit()

        val prefs = ChatAuthPrefs.get(app)
        assertEquals("tok", prefs.getString("auth_token", null))
        assertEquals("http://127.0.0.1:1", prefs.getString("api_base_url", null))
        assertEquals("tok", app.getSharedPreferences("chat_auth_secure", Context.MODE_PRIVATE).getString("auth_token", null))
        // After the move, the old plain preferences file is empty.
        assert(app.getSharedPreferences("chat_auth", Context.MODE_PRIVATE).all.isEmpty())
        // A second get returns the same cached object.
        assertSame(prefs, ChatAuthPrefs.get(app))
    }
}

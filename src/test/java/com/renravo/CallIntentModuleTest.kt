/*
 * Tests the CallIntentModule methods that JavaScript calls for auth storage, navigation from
 * notification taps, message and missed-call notifications, diagnostics, device facts, the native
 * call screen, backgrounding, and battery and auto-start settings. Most tests launch the app, some
 * with the intent a notification tap would deliver, and take the module from the React context.
 * Promise-based methods are run through settle, which hands a RecordingPromise to the method and
 * returns the value it resolved with; map results are read back through entries. Several values
 * can be read only once: accepted call data, pending navigation and the crash file are gone after
 * the first read, and the tests check that a second read gives null.
 */
package com.renravo

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.TextView
import com.facebook.react.bridge.WritableMap
import com.renravo.call.CallActivity
import com.renravo.call.CallService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CallIntentModuleTest {
    /**
     * A getter, so each use reads the application Robolectric set up for the current test.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Runs one promise-based module method with a fresh RecordingPromise, waits for it, and
     * returns what it resolved with, or null when it resolved with no value.
     */
    private fun CallIntentModule.settle(call: CallIntentModule.(RecordingPromise) -> Unit): Any? =
        RecordingPromise().also { call(it) }.await().value

    @Suppress("UNCHECKED_CAST")
    private fun Any?.entries() = (this as WritableMap).toHashMap()

    @Test
    fun authCredentialsAreStoredThenCleared() {
        val module = launchApp().module<CallIntentModule>("CallIntentModule")
        module.storeAuthCredentials("tok-1", "http://127.0.0.1:1/api")
        // The credentials land in the ChatAuthPrefs store under auth_token and api_base_url.
        assertEquals("tok-1", ChatAuthPrefs.get(app).getString("auth_token", null))
        assertEquals("http://127.0.0.1:1/api", ChatAuthPrefs.get(app).getString("api_base_url", null))
        module.clearAuthCredentials()
        assertNull(ChatAuthPrefs.get(app).getString("auth_token", null))
        assertNull(ChatAuthPrefs.get(app).getString("api_base_url", null))
    }

    @Test
    fun acceptedCallIsPeekedThenHandedOnceToJs() {
        val accept = Intent().putExtra("callAction", "accept").putExtra("callId", "acc-1")
            .putExtra("callerName", "Ann").putExtra("conversationId", "conv-a")
        val module = launchApp(accept).module<CallIntentModule>("CallIntentModule")

        // Peeking reads the accepted call id without using it up; only getAcceptedCallData clears
        // it.
        assertEquals("acc-1", module.peekAcceptedCallId())
        // The intent gave no kind extra, so the data reports kind audio.
        assertEquals(
            mapOf("callId" to "acc-1", "callerName" to "Ann", "kind" to "audio", "conversationId" to "conv-a"),
            module.settle { getAcceptedCallData(it) }.entries())
        // Once the data has been handed over, both the peek and a second fetch find nothing.
        assertNull(module.peekAcceptedCallId())
        assertNull(module.settle { getAcceptedCallData(it) })
    }

    @Test
    fun messageAndMissedCallNavigationComeFromTheTappedNotification() {
        val tapped = Intent().putExtra("messageNotification", true).putExtra("conversationId", "conv-m")
            .putExtra("conversationTitle", "Ann").putExtra("peerUserId", "u-1")
        val module = launchApp(tapped).module<CallIntentModule>("CallIntentModule")
        assertEquals(mapOf("conversationId" to "conv-m", "title" to "Ann", "peerUserId" to "u-1"),
            module.settle { getPendingMessageNavigation(it) }.entries())
        assertNull(module.settle { getPendingMessageNavigation(it) })

        // A tap older than 30 s is dropped.
        app.getSharedPreferences("pending_msg_nav", 0).edit().putString("conversationId", "conv-old")
            .putLong("timestamp", System.currentTimeMillis() - 31_000).commit()
        assertNull(module.settle { getPendingMessageNavigation(it) })

        // A missed-call count for conv-x, which handling the missed-call tap must remove.
        app.getSharedPreferences("missed_call_counts", 0).edit().putInt("conv-x", 2).commit()
        val missed = Intent().putExtra("missedCall", true).putExtra("conversationId", "conv-x").putExtra("callerName", "Bo")
        val missedModule = launchApp(missed).module<CallIntentModule>("CallIntentModule")
        assertEquals(mapOf("conversationId" to "conv-x", "callerName" to "Bo"),
            missedModule.settle { getMissedCallNavigation(it) }.entries())
        assertFalse(app.getSharedPreferences("missed_call_counts", 0).contains("conv-x"))
        assertNull(missedModule.settle { getMissedCallNavigation(it) })
    }

    /**
     * Texts of the MessagingStyle messages a notification carries, in posting order.
     */
    private fun messageTexts(n: Notification) =
        n.extras.getParcelableArray(Notification.EXTRA_MESSAGES)!!.map { (it as Bundle).getCharSequence("text").toString() }

    @Test
    fun messageNotificationsKeepHistoryAndTheSummaryLastsUntilTheLastIsCancelled() {
        val module = launchApp().module<CallIntentModule>("CallIntentModule")
        // Two messages go to c1 and one to c2 with no peer id; the second c1 message must be added
        // to the c1 card rather than replace the first.
        module.showMessageNotification("c1", "Ann", "hi", "u1")
        module.showMessageNotification("c1", "Ann", "there", "u1")
        module.showMessageNotification("c2", "Bo", "yo", null)

        val card = posted("msg-c1")!!
        assertEquals(listOf("hi", "there"), messageTexts(card))
        assertEquals("messages", card.channelId)
        assertEquals("messages", card.group)
        // The card's tap intent carries the conversation id and the messageNotification flag that
        // the launch path reads.
        val tap = shadowOf(card.contentIntent).savedIntent
        assertEquals("c1", tap.getStringExtra("conversationId"))
        assertTrue(tap.getBooleanExtra("messageNotification", false))
        assertTrue(posted("msg-summary")!!.flags and Notification.FLAG_GROUP_SUMMARY != 0)

        // Cancelling c1 leaves the c2 card posted, so the summary stays.
        module.cancelMessageNotification("c1")
        assertNull(posted("msg-c1"))
        assertNotNull(posted("msg-summary"))
        // Once the last conversation card is gone, the summary goes too.
        module.cancelMessageNotification("c2")
        assertNull(posted("msg-summary"))

        module.showMessageNotification("c3", "Cy", "hey", "u3")
        // The generic cancel takes the full tag, including the msg- prefix.
        module.cancelNativeNotification("msg-c3")
        assertNull(posted("msg-c3"))
    }

    @Test
    fun missedCountsAndHandledCallsShapeMissedCallNotifications() {
        val module = launchApp().module<CallIntentModule>("CallIntentModule")
        // A call marked as handled must not produce a missed-call notification.
        module.markCallHandled("handled-1")
        CallNotificationHelper.showMissedCall(app, mapOf("call_id" to "handled-1", "conversation_id" to "conv-h"))
        assertNull(posted("missed-conv-h"))

        // This call was never marked handled, so its conversation's missed count rises from 0 to
        // 1.
        CallNotificationHelper.showMissedCall(app, mapOf("call_id" to "missed-1", "conversation_id" to "conv-h"))
        assertEquals(1, app.getSharedPreferences("missed_call_counts", 0).getInt("conv-h", 0))
        module.clearMissedCallCount("conv-h")
        assertFalse(app.getSharedPreferences("missed_call_counts", 0).contains("conv-h"))
    }

    @Test
    fun diagnosticsAndDeviceFactsReachJs() {
        val module = launchApp().module<CallIntentModule>("CallIntentModule")
        // A crash file whose raw text the module hands back once.
        File(app.filesDir, "diag-native-crash.json").writeText("{\"message\":\"boom\"}")
        assertEquals("{\"message\":\"boom\"}", module.settle { consumeNativeCrash(it) })
        assertNull(module.settle { consumeNativeCrash(it) })
        // No exit records were added, so the process-exit read is null.
        assertNull(module.settle { consumeProcessExits(it) })

        val state = JSONObject(module.getDeviceState())
        for (key in listOf("charging", "power_save", "avail_mem_mb", "total_mem_mb", "low_memory",
                "ignoring_battery_optimizations", "transport")) {
            assertTrue(key, state.has(key))
        }

        // A model that already begins with the brand, ignoring case, comes back unchanged.
        // Otherwise the brand is capitalized and put in front, so "acme" with "X1" gives "Acme
        // X1".
        ShadowBuild.setBrand("acme")
        ShadowBuild.setModel("Acme 5")
        assertEquals("Acme 5", module.getDeviceName())
        ShadowBuild.setModel("X1")
        assertEquals("Acme X1", module.getDeviceName())

        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, false)
        assertFalse(module.isIgnoringBatteryOptimizations())
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertTrue(module.isIgnoringBatteryOptimizations())

        assertEquals("1421", module.getBuildNumber())
        // Reads 10 log lines; only the type of the result is checked.
        assertTrue(module.settle { dumpLogcat(10, true, null, it) } is String)
        assertEquals(mapOf("launchedFromLockScreen" to false), module.getConstants())
        assertFalse(module.isLaunchedFromLockScreen())

        // Release build: the debug helpers do nothing.
        module.crashForTest()
        module.blockMainThreadForTest()
        idle()
    }

    @Test
    fun callScreenIsSeenAndGetsStatusFromJs() {
        val module = launchApp().module<CallIntentModule>("CallIntentModule")
        assertFalse(module.isNativeCallActivityActive())
        // The screen binds to the call service, which Android creates for it.
        val service = Robolectric.buildService(CallService::class.java).create()
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            ComponentName(app, CallService::class.java), service.get().onBind(null))
        val screen = Robolectric.buildActivity(CallActivity::class.java,
            Intent().putExtra("callId", "scr-1").putExtra("callerName", "Ann")).setup()
        assertTrue(module.isNativeCallActivityActive())
        module.updateNativeCallStatus("Reconnecting…")
        idle()
        // The status text from JavaScript reaches the screen's statusText view only after the main
        // looper runs.
        assertEquals("Reconnecting…", screen.get().findViewById<TextView>(R.id.statusText).text.toString())
        screen.destroy()
        service.destroy()
        assertFalse(module.isNativeCallActivityActive())
    }

    @Test
    fun moveToBackgroundLeavesTheLockScreen() {
        val launched = launchApp()
        // Set by hand so the test can see moveToBackground clear it.
        MainActivity.launchedFromLockScreen = true
        launched.module<CallIntentModule>("CallIntentModule").moveToBackground()
        assertFalse(MainActivity.launchedFromLockScreen)
        // The task is moved back on a later main-looper turn, so idle runs that turn before the
        // check.
        idle()
        assertTrue(shadowOf(launched.activity.get()).isTaskMovedToBack)
    }

    @Test
    fun autoStartSettingsOpenTheMakersScreenOrTheFallbacks() {
        val module = launchApp().module<CallIntentModule>("CallIntentModule")
        // This brand and maker pair maps to "xiaomi", and the settings call opens an activity in
        // the maker's own settings package.
        ShadowBuild.setBrand("Redmi")
        ShadowBuild.setManufacturer("Xiaomi")
        assertEquals("xiaomi", module.getAutoStartManufacturer())
        assertEquals(true, module.settle { openAutoStartSettings(it) })
        assertEquals("com.miui.securitycenter", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.packageName)

        ShadowBuild.setBrand("google")
        ShadowBuild.setManufacturer("Google")
        // An unknown maker gives an empty name, and the settings call falls back to the
        // battery-optimization request screen.
        assertEquals("", module.getAutoStartManufacturer())
        assertEquals(true, module.settle { openAutoStartSettings(it) })
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)

        assertEquals(true, module.settle { requestBatteryOptimizationExemption(it) })
        val request = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The exemption request names this app's package through a package: data URI.
        assertEquals("package:${app.packageName}", request.dataString)
    }
}

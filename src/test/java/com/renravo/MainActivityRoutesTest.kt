/*
 * Checks how MainActivity handles the intents delivered by call, missed-call and message
 * notification taps, both at launch and through newIntent. A local ApiServer receives the answer
 * and end requests, so the tests can read their path, body and authorization header. Notifications
 * are posted by tag beforehand, so a test can see which ones the activity cancels. Each test
 * instance clears the cached credential store and the lock-screen flag in init, and stops the
 * server afterwards.
 */
package com.renravo

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import apiserver.ApiServer
import com.facebook.react.bridge.ReadableMap
import com.renravo.call.CallService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityRoutesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val api = ApiServer.start()
    private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * JUnit makes a new instance for each test, so this runs before every test and keeps static
     * state from earlier tests out.
     */
    init {
        ChatAuthPrefs::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(ChatAuthPrefs, null)
        MainActivity.launchedFromLockScreen = false
    }

    @After fun stop() = api.stop()

    /**
     * Saves a token and the local server's URL; without them, the accept and decline paths send no
     * request.
     */
    private fun credentials() =
        ChatAuthPrefs.get(app).edit().putString("auth_token", "tok").putString("api_base_url", api.baseUrl).commit()

    /**
     * Posts a bare notification on the calls channel under the given tag, with the tag's hash as
     * its id, so a test can check whether the activity cancels it.
     */
    private fun post(tag: String) = nm.notify(tag, tag.hashCode(), Notification.Builder(app, "calls").setSmallIcon(R.drawable.ic_notification).build())

    private fun intent(vararg extras: Pair<String, Any>) = Intent(app, MainActivity::class.java).apply {
        // Booleans are put as booleans and every other value is cast to String, so only those two
        // types work.
        extras.forEach { (k, v) -> if (v is Boolean) putExtra(k, v) else putExtra(k, v as String) }
    }

    private fun locked(value: Boolean) =
        shadowOf(app.getSystemService(Context.KEYGUARD_SERVICE) as android.app.KeyguardManager).setKeyguardLocked(value)

    /**
     * Tries to post a missed-call notification for the call; false means the call was already
     * marked as handled.
     */
    private fun missedCallShows(callId: String): Boolean {
        CallNotificationHelper.showMissedCall(app, mapOf("call_id" to callId, "conversation_id" to "conv-$callId", "caller_name" to "Al"))
        return posted("missed-conv-$callId") != null
    }

    @Test
    fun acceptCancelsNotificationAnswersAndKeepsTheCallForJavaScript() {
        credentials()
        post("call-c1")
        val launched = launchApp(intent("callAction" to "accept", "callId" to "c1", "callerName" to "Ann", "kind" to "video", "conversationId" to "conv-9"))

        assertNull(posted("call-c1"))
        assertFalse(missedCallShows("c1"))
        val request = api.awaitRequest(0)
        // Accept posts an empty JSON body to the call's answer path, with the saved token in a
        // bearer header.
        assertEquals("/calls/c1/answer" to "{}", request.path to request.body)
        assertEquals("Bearer tok", request.authorization)
        val data = RecordingPromise().also {
            launched.module<CallIntentModule>("CallIntentModule").getAcceptedCallData(it)
        }.await().value as ReadableMap
        // Only these four keys are compared; the data may carry others.
        assertEquals(
            mapOf("callId" to "c1", "callerName" to "Ann", "kind" to "video", "conversationId" to "conv-9"),
            data.toHashMap().filterKeys { it in setOf("callId", "callerName", "kind", "conversationId") })
    }

    @Test
    fun declineEndsTheCallTellsJavaScriptAndMovesToTheBack() {
        credentials()
        val launched = launchApp()
        post("call-c2")
        launched.activity.newIntent(intent("callAction" to "decline", "callId" to "c2"))

        assertNull(posted("call-c2"))
        assertFalse(missedCallShows("c2"))
        val request = api.awaitRequest(0)
        // Decline ends the call with reason callee_declined.
        assertEquals("/calls/c2/end" to """{"reason":"callee_declined"}""", request.path to request.body)
        assertEquals("c2", (launched.events.payloadsOf("NativeCallDeclined").single() as ReadableMap).getString("callId"))
        // The task moves to the back after a delay: not yet at 150 ms, done by 250 ms.
        idle(150)
        assertFalse(shadowOf(launched.activity.get()).isTaskMovedToBack)
        idle(100)
        assertTrue(shadowOf(launched.activity.get()).isTaskMovedToBack)
    }

    @Test
    fun withoutCredentialsAcceptAndDeclineSendNothingButDoTheRest() {
        val launched = launchApp(intent("callAction" to "accept", "callId" to "c3"))
        launched.activity.newIntent(intent("callAction" to "decline", "callId" to "c4"))
        // With no saved credentials, the accepted id is still stored and the decline event is
        // still sent.
        idle(300)

        assertEquals("c3", app.getSharedPreferences("call_intent_prefs", 0).getString("accepted_call_id", null))
        assertEquals(1, launched.events.payloadsOf("NativeCallDeclined").size)
        // Looper idling only advances the main looper, so a real 300 ms wait gives anything sent
        // from another thread time to arrive before the empty check.
        Thread.sleep(300)
        assertTrue(api.requests().isEmpty())
    }

    @Test
    fun missedCallTapClearsTheCountAndNavigatesAfter300ms() {
        // Two counts are stored so the check shows that only the tapped conversation's count is
        // removed.
        app.getSharedPreferences("missed_call_counts", 0).edit().putInt("conv-5", 2).putInt("conv-6", 1).commit()
        val launched = launchApp()
        launched.activity.newIntent(intent("missedCall" to true, "conversationId" to "conv-5", "callerName" to "Bo"))

        assertEquals(setOf("conv-6"), app.getSharedPreferences("missed_call_counts", 0).all.keys)
        // MissedCallTapped is sent 300 ms after the tap: nothing at 250 ms, one event at 300 ms.
        idle(250)
        assertTrue(launched.events.payloadsOf("MissedCallTapped").isEmpty())
        idle(50)
        val tapped = launched.events.payloadsOf("MissedCallTapped").single() as ReadableMap
        assertEquals(mapOf("conversationId" to "conv-5", "callerName" to "Bo"), tapped.toHashMap())
    }

    @Test
    fun messageTapNavigatesOnAnUnlockedResumeOnly() {
        val launched = launchApp()
        post("msg-conv-7")
        // The tap arrives while the device is locked; its notification is cancelled, but no
        // navigation event is sent while the device stays locked.
        locked(true)
        launched.activity.pause()
        launched.activity.newIntent(intent("messageNotification" to true, "conversationId" to "conv-7", "conversationTitle" to "Cy", "peerUserId" to "u7"))
        launched.activity.resume()
        idle(5000)

        assertNull(posted("msg-conv-7"))
        assertTrue(launched.events.payloadsOf("MessageNotificationTapped").isEmpty())
        // After unlocking, pausing and resuming again sends the navigation event.
        locked(false)
        launched.activity.pause().resume()
        idle(300)
        val tapped = launched.events.payloadsOf("MessageNotificationTapped")
        assertEquals(mapOf("conversationId" to "conv-7", "title" to "Cy", "peerUserId" to "u7"), (tapped.first() as ReadableMap).toHashMap())
        // The tap is used once: a later resume navigates no more.
        idle(4000)
        launched.activity.pause().resume()
        idle(4000)
        assertEquals(4, launched.events.payloadsOf("MessageNotificationTapped").size)
    }

    @Test
    fun lockScreenCallTapShowsOverTheLockAndRedrains() {
        // The manifest must let MainActivity show over the lock screen.
        val info = app.packageManager.getActivityInfo(android.content.ComponentName(app, MainActivity::class.java), PackageManager.GET_META_DATA)
        assertTrue(info.flags and ActivityInfo.FLAG_SHOW_WHEN_LOCKED != 0)
        locked(true)
        val launched = launchApp(intent("fromCallNotification" to true, "callId" to "c8"))
        assertTrue(MainActivity.launchedFromLockScreen)
        idle(3000)
        // A launch from a call tap while locked sets launchedFromLockScreen and sends call:redrain
        // four times within 3 s.
        assertEquals(4, launched.events.payloadsOf("call:redrain").size)

        // A later locked resume that came from no call or message tap drops the lock-screen flags.
        val activity = launched.activity.get()
        // The flag is set by hand so the check can show that the resume clears it.
        activity.setShowWhenLocked(true)
        MainActivity.launchedFromLockScreen = false
        launched.activity.pause().resume()
        assertFalse(shadowOf(activity).showWhenLocked)
    }

    @Test
    fun resumeFollowsLifecycleAndCancelsTheLiveCallsNotification() {
        // An incoming-call service for c9 is running, and launching the activity must cancel that
        // call's notification.
        val call = Robolectric.buildService(CallService::class.java, Intent(app, CallService::class.java)
            .setAction("com.renravo.call.START_INCOMING").putExtra("callId", "c9").putExtra("callerName", "Di"))
            .create().startCommand(0, 1)
        post("call-c9")
        val launched = launchApp()
        assertNull(posted("call-c9"))
        assertTrue(MainActivity.isActivityResumed && MainActivity.currentInstance === launched.activity.get())
        launched.activity.pause()
        assertFalse(MainActivity.isActivityResumed)
        launched.activity.stop()
        // Once stopped, the activity is no longer the current instance.
        assertNull(MainActivity.currentInstance)
        call.destroy()
    }
}

/*
 * Checks the app's push handling end to end. A push arrives either as a MESSAGING_EVENT intent
 * started on CallFirebaseMessagingService or as a c2dm RECEIVE broadcast. Outcomes are read from
 * services the app asked to start, notifications it posted, events recorded for JavaScript, and
 * HTTP requests captured by a local ApiServer. Each test starts a fresh ApiServer and stops it
 * afterwards, together with any CallService it started, so no server or live call carries over
 * between tests. Several pushes behave differently depending on whether the app is in the
 * foreground or the background.
 */
package com.renravo

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import apiserver.ApiServer
import com.facebook.react.bridge.WritableMap
import com.renravo.call.CallActivity
import com.renravo.call.CallService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * This is a getter, so each access asks Robolectric for the current application instead of
     * keeping one captured when the test object was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var api: ApiServer
    /**
     * Stays null unless startCallService ran; stop destroys it so the live call ends with the
     * test.
     */
    private var callService: ServiceController<CallService>? = null

    @Before
    fun startApi() {
        api = ApiServer.start()
    }

    @After
    fun stop() {
        callService?.destroy()
        api.stop()
    }

    /**
     * Stores the token "tok" and this test's server URL. Later server requests are then expected
     * to carry "Bearer tok" and to reach this ApiServer.
     */
    private fun signIn(js: LaunchedApp) =
        js.module<CallIntentModule>("CallIntentModule").storeAuthCredentials("tok", api.baseUrl)

    /**
     * Copies each pair in as a string extra and returns the same intent, so callers can keep
     * chaining on it.
     */
    private fun extras(data: Array<out Pair<String, String>>, intent: Intent) =
        intent.apply { data.forEach { (k, v) -> putExtra(k, v) } }

    /** A push as Android hands it to the app's messaging service. */
    private fun push(vararg data: Pair<String, String>) {
        // setClass addresses the service directly. startCommand(0, 1) hands the intent to the
        // service's onStartCommand with start id 1, as the system would deliver a message.
        val intent = extras(data, Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, CallFirebaseMessagingService::class.java))
        Robolectric.buildService(CallFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    /** A push as the c2dm RECEIVE broadcast to the app. */
    private fun broadcast(vararg data: Pair<String, String>) {
        // setPackage limits the broadcast to the app's own receivers. idle then lets the receiver
        // run before the test looks at the results.
        app.sendBroadcast(extras(data, Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)))
        idle()
    }

    /**
     * Robolectric removes each started-service intent as it is read, so null means nothing was
     * started since the last read.
     */
    private fun startedService(): Intent? = shadowOf(app).nextStartedService

    /**
     * Starts a real CallService for callId so the app sees a live call. The recorded start is then
     * cleared so later reads see only what the pushes caused.
     */
    private fun startCallService(callId: String) {
        val start = Intent(app, CallService::class.java).setAction("com.renravo.call.START_INCOMING").putExtra("callId", callId)
        callService = Robolectric.buildService(CallService::class.java, start).create().startCommand(0, 1)
        shadowOf(app).clearStartedServices()
    }

    /**
     * A missing title or text becomes the string "null", so an assertion on it fails by comparison
     * instead of throwing.
     */
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun voipCallPushStartsTheIncomingCallAndRedrainsJs() {
        val js = launchApp().background()
        // This push uses snake_case keys, and the test expects them to arrive as camelCase extras
        // on the START_INCOMING intent.
        push("type" to "voip_call", "call_id" to "v-1", "caller_name" to "Ann", "kind" to "video",
            "conversation_id" to "conv-1", "peer_user_id" to "p-1", "caller_avatar_url" to "http://127.0.0.1/a.jpg")
        val start = startedService()!!
        assertEquals("com.renravo.call.START_INCOMING", start.action)
        assertEquals(listOf("v-1", "Ann", "video", "conv-1", "p-1", "http://127.0.0.1/a.jpg"),
            listOf("callId", "callerName", "mediaKind", "conversationId", "peerUserId", "avatarUrl").map { start.getStringExtra(it) })
        // One call:redrain event is expected within 100 ms, and five in total once the clock
        // reaches 6 s, so the app repeats the redrain over time.
        idle(100)
        assertEquals(1, js.events.payloadsOf("call:redrain").size)
        idle(6000)
        assertEquals(5, js.events.payloadsOf("call:redrain").size)

        // camelCase keys in the push are accepted as well and map to the same extras.
        push("type" to "voip_call", "callId" to "v-2", "callerName" to "Bo", "mediaKind" to "audio",
            "conversationId" to "conv-2", "peerUserId" to "p-2", "avatarUrl" to "u")
        val camel = startedService()!!
        assertEquals(listOf("v-2", "Bo", "audio", "conv-2", "p-2", "u"),
            listOf("callId", "callerName", "mediaKind", "conversationId", "peerUserId", "avatarUrl").map { camel.getStringExtra(it) })

        // A voip_call push without any call id starts no service at all.
        push("type" to "voip_call", "caller_name" to "Cy")
        assertNull(startedService())
    }

    @Test
    fun missedCallPushNotifiesOnceCountsAndTellsTheService() {
        // The same call_id is pushed twice. Only one missed-call notification, tagged
        // missed-<conversation id>, is expected, and the stored count stays at 1.
        repeat(2) { push("type" to "missed_call", "call_id" to "m-1", "caller_name" to "Bo", "conversation_id" to "conv-m") }
        val missed = posted("missed-conv-m")!!
        assertEquals("serenchat-missed-calls", missed.channelId)
        assertEquals("Missed call from Bo", missed.title())
        assertEquals("Missed voice call", missed.text())
        // The notification's tap intent carries missedCall=true, and CallService is also told
        // through a MISSED start.
        assertTrue(shadowOf(missed.contentIntent).savedIntent.getBooleanExtra("missedCall", false))
        assertEquals(1, app.getSharedPreferences("missed_call_counts", 0).getInt("conv-m", 0))
        assertEquals("com.renravo.call.MISSED", startedService()!!.action)

        // A second, different call id in the same conversation bumps the count, so the text
        // changes to "2 missed calls" under the same tag.
        push("type" to "missed_call", "call_id" to "m-2", "conversation_id" to "conv-m")
        assertEquals("2 missed calls", posted("missed-conv-m")!!.text())
    }

    @Test
    fun callAbortedReachesOnlyALiveCall() {
        // With no live call, call_aborted is ignored on both paths and nothing is started.
        push("type" to "call_aborted", "call_id" to "a-1")
        broadcast("type" to "call_aborted", "call_id" to "a-1")
        assertNull(startedService())

        startCallService("a-1")
        // With a live call, an abort is forwarded as REMOTE_ABORT carrying the push's reason. The
        // broadcast, which has no reason, falls back to caller_hangup.
        push("type" to "call_aborted", "call_id" to "a-1", "reason" to "caller_cancelled")
        val abort = startedService()!!
        assertEquals("com.renravo.call.REMOTE_ABORT", abort.action)
        assertEquals("caller_cancelled", abort.getStringExtra("reason"))
        broadcast("type" to "call_aborted", "call_id" to "a-1")
        assertEquals("caller_hangup", startedService()!!.getStringExtra("reason"))
    }

    @Test
    fun callRequestsAndAppNoticesGetTheirOwnChannels() {
        val js = launchApp()
        // While the app is in the foreground, a call enable request posts nothing. Only after the
        // app is backgrounded does it show, tagged callreq-<conversation id>.
        push("type" to "call_enable_request", "conversation_id" to "conv-r")
        assertNull(posted("callreq-conv-r"))
        js.background()
        push("type" to "call_enable_request", "conversation_id" to "conv-r")
        push("type" to "call_enable_response", "conversation_id" to "conv-s", "title" to "Ann", "body" to "Yes")
        val request = posted("callreq-conv-r")!!
        assertEquals("call_requests", request.channelId)
        assertEquals("Call Request", request.title())
        assertEquals("Someone wants to call you", request.text())
        assertEquals("conv-r", shadowOf(request.contentIntent).savedIntent.getStringExtra("conversationId"))
        // A call enable response is posted under the same callreq- tag scheme, but its text comes
        // from the push's body.
        assertEquals("Yes", posted("callreq-conv-s")!!.text())

        // Each app notice is posted under its own fixed tag and channel with the same app title. A
        // push body such as the warning's replaces the default text. like_received with super_like
        // is tagged "like".
        push("type" to "reengagement")
        push("type" to "moderation_warning", "body" to "Be kind")
        push("type" to "subscription_expiring")
        push("type" to "match")
        push("type" to "like_received", "action" to "super_like")
        for ((tag, channel, body) in listOf(
            Triple("reengagement", "discovery", "New people have joined! Come take a look."),
            Triple("moderation_warning", "warnings", "Be kind"),
            Triple("subscription_expiring", "subscription", "Your subscription is ending soon. Renew to keep your benefits."),
            Triple("match", "matches", "You have a new match!"),
            Triple("like", "likes", "Someone super liked you! ⭐"))) {
            val n = posted(tag)!!
            assertEquals(channel, n.channelId)
            assertEquals("Serendipity", n.title())
            assertEquals(body, n.text())
        }
    }

    @Test
    fun chatMessageInTheBackgroundIsShownAndConfirmed() {
        val js = launchApp()
        signIn(js)
        // A chat message pushed while the app is in the foreground shows no card.
        push("conversation_id" to "conv-c", "title" to "Ann", "body" to "hi", "sender_user_id" to "u-1")
        assertNull(posted("msg-conv-c"))
        js.background()
        push("conversation_id" to "conv-c", "title" to "Ann", "body" to "hi", "sender_user_id" to "u-1")
        // In the background, the card is tagged msg-<conversation id> and grouped under
        // "messages", alongside a separate msg-summary notification.
        val card = posted("msg-conv-c")!!
        assertEquals("Ann", card.title())
        assertEquals("hi", card.text())
        assertEquals("messages", card.group)
        assertNotNull(posted("msg-summary"))
        // The first request the server receives is the push confirmation. It carries the stored
        // bearer token and a JSON body with the conversation and sender ids.
        val confirm = api.awaitRequest(0)
        assertEquals("/messages/push_confirmed", confirm.path)
        assertEquals("Bearer tok", confirm.authorization)
        assertEquals("""{"conversation_id":"conv-c","sender_user_id":"u-1"}""", confirm.body)

        // Without data, the push's notification part names the sender and the text.
        push("conversation_id" to "conv-d", "gcm.n.title" to "Bo", "gcm.n.body" to "yo")
        assertEquals("Bo", posted("msg-conv-d")!!.title())
        assertEquals("yo", posted("msg-conv-d")!!.text())
        // No second confirmation is expected from the push without a sender id, so the server
        // still holds only the first request.
        assertEquals(1, api.requests().size)

        // A message for a conversation card that JavaScript showed joins its history and alerts.
        js.module<CallIntentModule>("CallIntentModule").showMessageNotification("conv-e", "Cy", "one", null)
        push("conversation_id" to "conv-e", "title" to "Cy", "body" to "two")
        val joined = posted("msg-conv-e")!!
        assertEquals("two", joined.text())
        // FLAG_ONLY_ALERT_ONCE must be clear so that the message joining an existing card still
        // alerts.
        assertEquals(0, joined.flags and Notification.FLAG_ONLY_ALERT_ONCE)
        // The card's message history keeps both texts in order: first the one shown through
        // JavaScript, then the pushed one.
        assertEquals(listOf("one", "two"), joined.extras.getParcelableArray(Notification.EXTRA_MESSAGES)!!.map { (it as Bundle).getCharSequence("text").toString() })
    }

    @Test
    fun firebaseCallbacksReachJsThroughReactNativeFirebase() {
        val js = launchApp()
        // Sends each intent straight to the messaging service, the same way push does.
        fun deliver(intent: Intent) =
            Robolectric.buildService(CallFirebaseMessagingService::class.java, intent.setClass(app, CallFirebaseMessagingService::class.java))
                .create().startCommand(0, 1)
        // A token refresh, a deleted-messages notice, a sent message and a send error should each
        // produce exactly one rnfb_messaging_* event for JavaScript, as single() enforces.
        deliver(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t-1"))
        deliver(Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message_type", "deleted_messages"))
        deliver(Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message_type", "send_event").putExtra("google.message_id", "m-1"))
        deliver(Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message_type", "send_error")
            .putExtra("google.message_id", "m-2").putExtra("error", "TOO_MANY_MESSAGES"))
        // The events reach the recorder only after the looper runs.
        idle()
        fun body(event: String) = (js.events.payloadsOf(event).single() as WritableMap).toHashMap()
        assertEquals(mapOf("token" to "t-1"), body("rnfb_messaging_token_refresh"))
        assertEquals(emptyMap<String, Any>(), body("rnfb_messaging_message_deleted"))
        assertEquals(mapOf("messageId" to "m-1"), body("rnfb_messaging_message_sent"))
        val error = body("rnfb_messaging_message_send_error")
        assertEquals("m-2", error["messageId"])
        // The send error arrives as a nested map whose message is the push's error code.
        assertEquals("TOO_MANY_MESSAGES", (error["error"] as WritableMap).getString("message"))
    }

    @Test
    fun receiverBroadcastStartsAndMissesCalls() {
        // On the broadcast path, a voip_call without a kind defaults to an audio call.
        broadcast("type" to "voip_call", "call_id" to "r-1", "caller_name" to "Ann", "conversation_id" to "conv-r")
        val start = startedService()!!
        assertEquals("com.renravo.call.START_INCOMING", start.action)
        assertEquals("r-1", start.getStringExtra("callId"))
        assertEquals("audio", start.getStringExtra("mediaKind"))

        broadcast("type" to "missed_call", "call_id" to "r-2", "conversation_id" to "conv-rm")
        // A missed call without a caller name is titled with "Unknown".
        assertEquals("Missed call from Unknown", posted("missed-conv-rm")!!.title())
    }

    @Test
    fun incomingCallNotificationOpensTheScreenAndItsDeclineEndsTheCall() {
        val js = launchApp()
        // While the app is in the foreground, showIncomingCall posts nothing.
        CallNotificationHelper.showIncomingCall(app, mapOf("call_id" to "n-0", "caller_name" to "Ann"))
        assertNull(posted("call-n-0"))
        js.background()
        // Sign-in lets the decline step below end the call on the server.
        signIn(js)
        val data = mapOf("call_id" to "n-1", "caller_name" to "Ann", "kind" to "video", "conversation_id" to "conv-n")
        CallNotificationHelper.showIncomingCall(app, data)
        val call = posted("call-n-1")!!
        assertEquals(CallNotificationHelper.CHANNEL_ID, call.channelId)
        assertEquals(Notification.CATEGORY_CALL, call.category)
        // The call notification must be insistent, meaning its alert repeats until the
        // notification is dealt with.
        assertTrue(call.flags and Notification.FLAG_INSISTENT != 0)
        assertEquals("Incoming video call", call.text())
        // Both the full-screen intent and the answer intent open CallActivity. The answer intent
        // adds callAction=accept so the screen accepts on arrival.
        val fullScreen = shadowOf(call.fullScreenIntent).savedIntent
        assertEquals(CallActivity::class.java.name, fullScreen.component!!.className)
        assertEquals("n-1", fullScreen.getStringExtra("callId"))
        @Suppress("DEPRECATION")
        val accept = shadowOf(call.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT) as PendingIntent?).savedIntent
        assertEquals(CallActivity::class.java.name, accept.component!!.className)
        assertEquals("accept", accept.getStringExtra("callAction"))

        // Shown once per call.
        app.getSystemService(android.app.NotificationManager::class.java).cancelAll()
        CallNotificationHelper.showIncomingCall(app, data)
        assertNull(posted("call-n-1"))

        // Decline: the receiver cancels it, ends the call on the server and tells JavaScript.
        CallNotificationHelper.showIncomingCall(app, data + ("call_id" to "n-2"))
        @Suppress("DEPRECATION")
        val decline = posted("call-n-2")!!.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT) as PendingIntent?
        decline!!.send()
        idle()
        assertNull(posted("call-n-2"))
        // The decline ends call n-2 on the server with reason callee_declined and sends a
        // NativeCallDeclined event to JavaScript.
        val end = api.awaitRequest(0)
        assertEquals("/calls/n-2/end", end.path)
        assertEquals("callee_declined", JSONObject(end.body).getString("reason"))
        assertEquals(mapOf("callId" to "n-2"), (js.events.payloadsOf("NativeCallDeclined").single() as WritableMap).toHashMap())
        // A handled call is not reported as missed.
        CallNotificationHelper.showMissedCall(app, mapOf("call_id" to "n-2", "conversation_id" to "conv-n"))
        assertNull(posted("missed-conv-n"))

        // With a live call, the call hangs up as declined; without a call id nothing happens.
        startCallService("n-3")
        // With a live call n-3, the decline goes to JavaScript as an encrypted hangup request
        // instead. notifId is the tag's hashCode, matching the id used when it was posted.
        app.sendBroadcast(Intent(app, CallActionReceiver::class.java).setAction("com.renravo.CALL_DECLINE")
            .putExtra("callId", "n-3").putExtra("notifTag", "call-n-3").putExtra("notifId", "call-n-3".hashCode()))
        idle()
        val hangup = js.events.payloadsOf("CallBridge:needEncryptedHangup").map { (it as WritableMap).toHashMap() }.single()
        assertEquals(mapOf("callId" to "n-3", "reason" to "callee_declined"), hangup)
        // Without a callId the decline does nothing, so the declined list stays at the two earlier
        // calls.
        app.sendBroadcast(Intent(app, CallActionReceiver::class.java).setAction("com.renravo.CALL_DECLINE").putExtra("notifTag", "call-n-4"))
        idle()
        assertEquals(listOf("n-2", "n-3"), js.events.payloadsOf("NativeCallDeclined").map { (it as WritableMap).getString("callId") })
    }
}

/*
 * Receives Firebase Cloud Messaging pushes and routes each one by the data key "type". Call pushes
 * become intents to CallService, several fixed types become high-importance notifications on their
 * own channels, and any other type is treated as a chat message that is shown only while
 * MainActivity is not resumed. Chat messages use the tag "msg-<conversationId>" so each
 * conversation keeps one card, bundled under a shared "messages" group summary. After a chat card
 * is shown, a delivery confirmation is posted to the backend on a worker thread. Incoming VoIP
 * pushes also schedule five delayed "call:redrain" events for the React Native side, and the
 * token, sent, send-error and deleted-messages callbacks are forwarded to the React Native
 * Firebase event emitter.
 */
package com.renravo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.renravo.call.CallService
import io.invertase.firebase.common.ReactNativeFirebaseEventEmitter
import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingSerializer
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class CallFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "CallFirebaseMsgService"
    }

    /**
     * Forwards the FCM signal that pending messages were dropped to the React Native Firebase
     * emitter so JS listeners receive it; the catch keeps an emitter failure inside this callback.
     */
    override fun onDeletedMessages() {
        try {
            ReactNativeFirebaseEventEmitter.getSharedInstance()
                .sendEvent(ReactNativeFirebaseMessagingSerializer.messagesDeletedToEvent())
        } catch (e: Exception) {
            Log.e(TAG, "Failed to forward deleted messages event", e)
        }
    }

    /**
     * Every branch of the when ends in return, so the code after it runs only for types not
     * listed, including a payload with no "type" key at all.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val msgType = data["type"]
        Log.d(TAG, "onMessageReceived type=$msgType")

        when (msgType) {
            "missed_call" -> {
                Log.d(TAG, "Showing native missed call notification")
                // The missed-call card is posted even when no call id is present; only the
                // CallService intent below depends on the id.
                CallNotificationHelper.showMissedCall(this, data)
                // Tell CallService about the missed call.
                // Reads snake_case keys first, falls back to camelCase.
                val callId = data["call_id"] ?: data["callId"] ?: ""
                // An empty id, meaning neither key was present, skips the intent. startService is
                // wrapped because starting a service while the app is in the background can throw,
                // and the card above has already been posted by then.
                if (callId.isNotEmpty()) {
                    val intent = Intent(this, CallService::class.java).apply {
                        action = "com.renravo.call.MISSED"
                        putExtra("callId", callId)
                    }
                    try { startService(intent) } catch (_: Exception) {}
                }
                return
            }
            "voip_call" -> {
                // Primary incoming-call path.
                // Accepts both snake_case and camelCase key names.
                val callId   = data["call_id"]          ?: data["callId"]          ?: ""
                // Each value takes the snake_case key, then the camelCase key, then a default. For
                // example, a payload with no caller_name, a callerName of "Sam" and no kind gives
                // callerName "Sam" and mediaKind "audio". The camelCase fallback for the avatar is
                // avatarUrl.
                val callerName = data["caller_name"]     ?: data["callerName"]     ?: "Unknown"
                val mediaKind  = data["kind"]      ?: data["mediaKind"]            ?: "audio"
                val convId     = data["conversation_id"] ?: data["conversationId"] ?: ""
                val peerId     = data["peer_user_id"]     ?: data["peerUserId"]    ?: ""
                val avatar     = data["caller_avatar_url"]      ?: data["avatarUrl"] ?: ""

                // Only a non-empty id starts the service. Unlike the other CallService intents
                // here, this one uses startForegroundService, which on Android requires the
                // started service to call startForeground shortly afterwards.
                if (callId.isNotEmpty()) {
                    // Only the first eight characters of the id are logged.
                    Log.w(TAG, "voip_call → CallService callId=${callId.take(8)}")
                    val intent = Intent(this, CallService::class.java).apply {
                        action = "com.renravo.call.START_INCOMING"
                        putExtra("callId",         callId)
                        putExtra("callerName",     callerName)
                        putExtra("mediaKind",      mediaKind)
                        putExtra("conversationId", convId)
                        putExtra("peerUserId",     peerId)
                        putExtra("avatarUrl",      avatar)
                    }
                    startForegroundService(intent)
                }

                // Schedule a JS-side re-drain at increasing intervals:
                //   T+100ms, T+500ms, T+1500ms, T+3000ms, T+6000ms
                for (delayMs in longArrayOf(100L, 500L, 1500L, 3000L, 6000L)) {
                    // Five separate runnables are posted to the main thread, at 100, 500, 1500,
                    // 3000 and 6000 ms, whether or not a call id was found. Each one calls
                    // emitCallRedrain, which does nothing while no React context exists, so the
                    // later posts still reach a JS runtime that starts late. The runnables keep a
                    // reference to this service after onMessageReceived returns.
                    Handler(Looper.getMainLooper()).postDelayed({ emitCallRedrain() }, delayMs)
                }

                return
            }
            "call_enable_request", "call_enable_response" -> {
                // A card is shown only while MainActivity is not resumed; in the foreground this
                // push is only logged.
                if (!MainActivity.isActivityResumed) {
                    val conversationId = data["conversation_id"] ?: ""
                    // Without a title or body in the payload, the defaults depend on the type. For
                    // example, call_enable_response with no title gives "Call Request Accepted".
                    val title = data["title"] ?: if (msgType == "call_enable_request") "Call Request" else "Call Request Accepted"
                    val body = data["body"] ?: if (msgType == "call_enable_request") "Someone wants to call you" else "Your call request was accepted"
                    Log.d(TAG, "Showing call request notification: type=$msgType conv=$conversationId")
                    showCallRequestNotification(conversationId, title, body)
                } else {
                    Log.d(TAG, "Skipped call request notification (foreground) type=$msgType")
                }
                return
            }
            "reengagement" -> {
                // Each fixed-type branch passes a channel id, a channel name, a body and a type
                // string. The type becomes the notification tag and the seed for the request code,
                // so a second push of the same type replaces the first card.
                val title = "Discovery"
                val body = data["body"] ?: "New people have joined! Come take a look."
                showSimpleNotification("discovery", title, body, "reengagement")
                return
            }
            "moderation_warning" -> {
                val title = "Warnings"
                val body = data["body"] ?: "You have received an account warning."
                showSimpleNotification("warnings", title, body, "moderation_warning")
                return
            }
            "subscription_expiring" -> {
                val title = "Subscription"
                val body = data["body"] ?: "Your subscription is ending soon. Renew to keep your benefits."
                showSimpleNotification("subscription", title, body, "subscription_expiring")
                return
            }
            "match" -> {
                Log.d(TAG, "Showing match notification")
                // Match pushes ignore any body in the payload and always show the fixed text.
                showSimpleNotification("matches", "Matches", "You have a new match!", "match")
                return
            }
            "like_received" -> {
                // Only an action equal to super_like gets the starred text; a missing or any other
                // action gives the plain text. Both use the "like" type, so they replace each
                // other.
                val action = data["action"] ?: "like"
                val body = if (action == "super_like") "Someone super liked you! ⭐" else "Someone liked you!"
                Log.d(TAG, "Showing like notification (action=$action)")
                showSimpleNotification("likes", "Likes", body, "like")
                return
            }
            "call_aborted" -> {
                // Forward the abort to a running CallService; if none is running
                // there is nothing to stop.
                val callId = data["call_id"] ?: data["callId"] ?: ""
                val reason = data["reason"] ?: "caller_hangup"
                // The abort is sent only when a call id is present and CallService.instance is
                // non-null, so no new service is started just to receive it.
                if (callId.isNotEmpty() && CallService.instance != null) {
                    Log.w(TAG, "call_aborted push → REMOTE_ABORT callId=$callId reason=$reason")
                    val intent = Intent(this, CallService::class.java).apply {
                        action = "com.renravo.call.REMOTE_ABORT"
                        putExtra("callId", callId)
                        putExtra("reason", reason)
                    }
                    try { startService(intent) } catch (_: Exception) {}
                } else {
                    Log.w(TAG, "call_aborted push ignored (no running CallService) callId=$callId")
                }
                return
            }
        }

        // Default: message type — only show native notification when app is backgrounded
        val conversationId = data["conversation_id"]
        // A null or blank conversation id, or a resumed MainActivity, ends processing here: no
        // card is shown and no delivery confirmation is sent.
        if (conversationId == null || conversationId.isBlank() || MainActivity.isActivityResumed) {
            Log.d(TAG, "Skipped message notification (foreground or no convId) type=$msgType")
            return
        }

        // Read existing grouped notification BEFORE modifying
        val existingNotif = existingMessageNotification(conversationId)

        // Try to get sender name and message body from the data payload first,
        // then from the push's notification part, then from the existing notification's extras.
        val senderName = data["title"]
            ?: data["sender_name"]
            ?: message.notification?.title
            ?: existingNotif?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()
            ?: "New message"
        // The body follows the same order as the sender name. For example, a push with no data
        // body but a notification body of "hi" uses "hi". With neither, the text of the
        // conversation's current card is reused before the default.
        val body = data["body"]
            ?: message.notification?.body
            ?: existingNotif?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
            ?: "You have a new message"
        val senderId = data["sender_user_id"] ?: ""

        Log.d(TAG, "Showing native message notification: conv=$conversationId title=$senderName")

        // showMessageNotification catches its own errors, so the confirmation below is attempted
        // even if posting the card failed.
        showMessageNotification(conversationId, senderName, body, senderId)

        // Confirm delivery to the backend.
        val senderUserId = data["sender_user_id"] ?: ""
        // A blank or missing sender_user_id skips the confirmation entirely.
        if (senderUserId.isNotBlank()) {
            confirmPushDelivery(conversationId, senderUserId)
        }
    }

    /**
     * Fires POST /messages/push_confirmed on a background thread.
     */
    private fun confirmPushDelivery(conversationId: String, senderUserId: String) {
        // Runs on a new thread that nothing joins, so the caller returns at once. A missing
        // api_base_url or auth_token in ChatAuthPrefs ends the thread without sending a request.
        Thread {
            try {
                val prefs = ChatAuthPrefs.get(this)
                val apiBaseUrl = prefs.getString("api_base_url", null) ?: return@Thread
                val authToken = prefs.getString("auth_token", null) ?: return@Thread

                // The path is appended to the stored base URL as is; for example, a base ending in
                // /api gives .../api/messages/push_confirmed.
                val url = URL("$apiBaseUrl/messages/push_confirmed")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Authorization", "Bearer $authToken")
                conn.setRequestProperty("Content-Type", "application/json")
                // Connect and read are bounded separately, at 10 seconds each.
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                conn.doOutput = true

                val payload = JSONObject()
                    .put("conversation_id", conversationId)
                    .put("sender_user_id", senderUserId)
                    .toString()
                // Reading responseCode makes HttpURLConnection send the body and wait for the
                // status. The status value itself is not checked, and disconnect runs whether or
                // not that read throws.
                try {
                    conn.outputStream.write(payload.toByteArray())
                    conn.responseCode // force response read
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                // Any failure, such as a malformed URL or a network error, is only logged, and the
                // request is not retried.
                Log.w(TAG, "confirmPushDelivery failed", e)
            }
        }.start()
    }

    /** Find the existing native notification for this conversation so we can read its extras. */
    private fun existingMessageNotification(conversationId: String): Notification? {
        // Matches on the tag alone among this app's active notifications and returns the first
        // hit. Any exception yields null, which callers treat as no existing card.
        return try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val tag = "msg-$conversationId"
            nm.activeNotifications.find { it.tag == tag }?.notification
        } catch (e: Exception) {
            Log.w(TAG, "existingMessageNotification failed", e)
            null
        }
    }

    /**
     * Uses the tag "callreq-<conversationId>" so each conversation keeps one call-request card.
     * With a blank id, all such requests share the tag "callreq-", and the intent carries no
     * conversation extras, so a tap just opens MainActivity.
     */
    private fun showCallRequestNotification(conversationId: String, title: String, body: String) {
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Creating the channel on every call is harmless: re-creating an existing channel
            // leaves its importance unchanged, and only the name and description may update.
            val channel = NotificationChannel(
                "call_requests",
                "Call Requests",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Call permission request notifications"
                enableVibration(true)
            }
            nm.createNotificationChannel(channel)

            val tag = "callreq-$conversationId"
            val intent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                if (conversationId.isNotBlank()) {
                    putExtra("messageNotification", true)
                    putExtra("conversationId", conversationId)
                    putExtra("conversationTitle", "")
                    putExtra("peerUserId", "")
                }
            }
            // The request code comes from the tag so that different conversations get distinct
            // PendingIntents. With FLAG_UPDATE_CURRENT, a shared code would let one conversation's
            // extras overwrite another's, because Intent equality ignores extras.
            val pi = PendingIntent.getActivity(
                this, tag.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

            val builder = NotificationCompat.Builder(this, "call_requests").apply {
                setSmallIcon(R.drawable.ic_notification)
                setContentTitle(title)
                setContentText(body)
                setPriority(NotificationCompat.PRIORITY_HIGH)
                setCategory(NotificationCompat.CATEGORY_MESSAGE)
                setAutoCancel(true)
                setContentIntent(pi)
                setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
            }

            // The tag and id together identify the card, so posting again for the same
            // conversation replaces it rather than adding a new one.
            nm.notify(tag, tag.hashCode(), builder.build())
        } catch (e: Exception) {
            Log.w(TAG, "showCallRequestNotification failed", e)
        }
    }

    /**
     * channelId and channelName define the channel, while the content title is a fixed string.
     * type supplies the tag, the request code and the notificationType extra, so one card per type
     * exists at a time.
     */
    private fun showSimpleNotification(channelId: String, channelName: String, body: String, type: String) {
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "$channelName notifications"
                enableVibration(true)
            }
            nm.createNotificationChannel(channel)
            val intent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("notificationType", type)
            }
            val pi = PendingIntent.getActivity(
                this, type.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val builder = NotificationCompat.Builder(this, channelId).apply {
                setSmallIcon(R.drawable.ic_notification)
                setContentTitle("Serendipity")
                setContentText(body)
                setPriority(NotificationCompat.PRIORITY_HIGH)
                setAutoCancel(true)
                setContentIntent(pi)
                setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
            }
            nm.notify(type, type.hashCode(), builder.build())
        } catch (e: Exception) {
            Log.w(TAG, "showSimpleNotification failed", e)
        }
    }

    /**
     * Shows a message notification using NotificationCompat.
     * Uses the same tag+ID so each new message replaces the previous one for a conversation.
     * Uses the "messages" group key so conversations are bundled under one summary.
     */
    private fun showMessageNotification(conversationId: String, senderName: String, body: String, senderId: String) {
        // Both paths post under the tag "msg-<conversationId>" with id tag.hashCode(), then
        // refresh the group summary. Because the pair is the key, a hash collision between
        // different tags does not merge their cards.
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val tag = "msg-$conversationId"

            // Reuse existing MessagingStyle notification if present (avoids OS stacking)
            val existing = existingMessageNotification(conversationId)
            if (existing != null) {
                // A failed extraction is treated like a missing style, so control falls through to
                // the plain card.
                val messagingStyle = try {
                    NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(existing)
                } catch (e: Exception) {
                    null
                }

                // The plain card posted below sets no MessagingStyle, so this branch runs only
                // when the active card for the tag already carries one.
                if (messagingStyle != null) {
                    // Re-notify with the existing card and the new message added — the OS
                    // detects the same tag+ID and replaces the old card instead of stacking.
                    val sender = Person.Builder().setName(senderName).build()
                    // The new message is appended with the current time. The builder is rebuilt
                    // from the existing notification so its channel, intent and other settings
                    // carry over, and setOnlyAlertOnce(false) lets this update sound and vibrate
                    // again.
                    messagingStyle.addMessage(NotificationCompat.MessagingStyle.Message(body, System.currentTimeMillis(), sender))
                    val updated = NotificationCompat.Builder(this, existing)
                        .setContentText(body).setStyle(messagingStyle).setOnlyAlertOnce(false).build()
                    nm.notify(tag, tag.hashCode(), updated)
                    postMessagesGroupSummary(nm)
                    return
                }
            }

            // General-notification path: plain card, no chat bubble.

            val channel = NotificationChannel(
                "messages",
                "Messages",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "New message notifications"
                enableVibration(true)
            }
            // The importance and vibration set here apply only when the channel is first created;
            // re-creating it later does not override changes the user has made.
            nm.createNotificationChannel(channel)

            val intent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("messageNotification", true)
                putExtra("conversationId", conversationId)
                putExtra("conversationTitle", senderName)
                putExtra("peerUserId", senderId)
            }
            // Deriving the request code from the conversation id keeps each conversation's tap
            // intent, with its own extras, separate.
            val pi = PendingIntent.getActivity(
                this, conversationId.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

            val builder = NotificationCompat.Builder(this, "messages").apply {
                setSmallIcon(R.drawable.ic_notification)
                setContentTitle(senderName)
                setContentText(body)
                setPriority(NotificationCompat.PRIORITY_HIGH)
                setCategory(NotificationCompat.CATEGORY_MESSAGE)
                setAutoCancel(true)
                setContentIntent(pi)
                setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
                // This group key matches the summary posted by postMessagesGroupSummary, so the
                // system bundles these cards together.
                setGroup("messages")
                // A boolean extra marks cards posted by this plain path.
                addExtras(Bundle().apply { putBoolean("serendipity.generic", true) })
            }

            nm.notify(tag, tag.hashCode(), builder.build())
            postMessagesGroupSummary(nm)
        } catch (e: Exception) {
            Log.w(TAG, "showMessageNotification failed", e)
        }
    }

    /**
     * Post a group summary for message conversations so Android bundles them.
     */
    private fun postMessagesGroupSummary(nm: NotificationManager) {
        try {
            val intent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // CallIntentModule.SUMMARY_ID serves as both the request code and the notification id,
            // and together with the fixed tag below it makes every call replace the single
            // summary.
            val pi = PendingIntent.getActivity(
                this, CallIntentModule.SUMMARY_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val summaryBuilder = NotificationCompat.Builder(this, "messages").apply {
                setSmallIcon(R.drawable.ic_notification)
                setCategory(NotificationCompat.CATEGORY_MESSAGE)
                setGroup("messages")
                setGroupSummary(true)
                // With GROUP_ALERT_CHILDREN the summary itself stays silent and only the child
                // cards alert; the summary sets no title or text.
                setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                setAutoCancel(true)
                setContentIntent(pi)
                setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            }
            nm.notify("msg-summary", CallIntentModule.SUMMARY_ID, summaryBuilder.build())
        } catch (e: Exception) {
            // Summary is optional; ignore any failure
        }
    }

    /**
     * Forwards the id of an upstream message FCM reports as sent to the React Native Firebase
     * emitter; failures are only logged.
     */
    override fun onMessageSent(messageId: String) {
        try {
            ReactNativeFirebaseEventEmitter.getSharedInstance()
                .sendEvent(ReactNativeFirebaseMessagingSerializer.messageSentToEvent(messageId))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to forward message sent event", e)
        }
    }

    /**
     * Forwards a refreshed FCM token to the React Native Firebase emitter so JS listeners receive
     * it; failures are only logged.
     */
    override fun onNewToken(token: String) {
        try {
            ReactNativeFirebaseEventEmitter.getSharedInstance()
                .sendEvent(ReactNativeFirebaseMessagingSerializer.newTokenToTokenEvent(token))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to forward token event", e)
        }
    }

    /**
     * Forwards the message id and the error together to the React Native Firebase emitter;
     * failures are only logged.
     */
    override fun onSendError(messageId: String, sendError: Exception) {
        try {
            ReactNativeFirebaseEventEmitter.getSharedInstance()
                .sendEvent(ReactNativeFirebaseMessagingSerializer.messageSendErrorToEvent(messageId, sendError))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to forward send error", e)
        }
    }

    /**
     * Emits the 'call:redrain' device event to the JS side, if a React context is running.
     */
    fun emitCallRedrain() {
        // Returns without emitting when applicationContext is not a MainApplication or no current
        // React context exists, for example while the JS runtime is not yet up. The event carries
        // a null payload, and any error is only logged, so repeated calls from the delayed posts
        // are harmless.
        try {
            val app = applicationContext as? MainApplication ?: return
            val reactContext = app.reactHost?.currentReactContext ?: return
            reactContext
                .getJSModule(
                    DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
                )
                ?.emit("call:redrain", null)
            Log.d(TAG, "Emitted call:redrain")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to emit call:redrain: ${e.message}")
        }
    }
}

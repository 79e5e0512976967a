/*
 * Builds and posts two kinds of call notification: a ringing, full-screen incoming-call
 * notification and a per-conversation missed-call notification. Each uses its own channel, which
 * is created on demand just before posting. Both entry points read a push data map keyed by
 * call_id, caller_name, caller_user_id, kind and conversation_id, and drop repeats through
 * in-memory sets of call IDs held by this singleton. The incoming notification is posted under tag
 * "call-<callId>" with that tag's hashCode as its ID, and showMissedCall rebuilds both to cancel
 * it. markCallHandled only suppresses a missed-call notification if it runs before showMissedCall
 * for the same call.
 */
package com.renravo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.Person

import com.renravo.call.CallActivity

/**
 * Manages incoming call notifications:
 * - Creates a high-importance notification channel for calls (bypass DND)
 * - Shows full-screen intent notification (wakes screen, shows over lock screen)
 */
object CallNotificationHelper {
    /**
     * showIncomingCall posts to this channel, and ensureChannel creates it with HIGH importance
     * when it is absent or lower.
     */
    const val CHANNEL_ID = "serenchat-incoming-calls-v3"
    const val CHANNEL_NAME = "Incoming calls"
    private const val TAG = "CallNotifHelper"

    /**
     * Holds call IDs that showIncomingCall has already seen. An ID is added before the foreground
     * check, so a call skipped while the app was in the foreground is still marked, and a later
     * push for it is ignored for the life of the process.
     */
    private val processedCallIds = mutableSetOf<String>()
    /// Call IDs already answered or declined; no missed call notification is shown for these.
    private val handledCallIds = mutableSetOf<String>()

    /**
     * Removal is posted to the main looper five minutes later. A missed-call push that arrives
     * after that window is no longer suppressed by this set.
     */
    fun markCallHandled(callId: String) {
        handledCallIds.add(callId)
        // Auto-clear after 5 minutes to prevent unbounded growth.
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
            { handledCallIds.remove(callId) },
            5 * 60 * 1000L
        )
        Log.d(TAG, "Marked call as handled: $callId")
    }

    /**
     * Returns early when the channel already exists at IMPORTANCE_HIGH or above. Otherwise it
     * deletes any lower-importance copy and creates a new one, so every call after this one finds
     * a HIGH channel.
     */
    fun ensureChannel(context: Context, nm: NotificationManager) {
        val existing = nm.getNotificationChannel(CHANNEL_ID)
        // Channel importance is immutable after creation. A channel below
        // IMPORTANCE_HIGH is deleted and recreated for heads-up + fullScreenIntent.
        if (existing != null && existing.importance >= NotificationManager.IMPORTANCE_HIGH) {
            return
        }
        if (existing != null) nm.deleteNotificationChannel(CHANNEL_ID)

        val ringtoneUri = android.media.RingtoneManager.getDefaultUri(
            android.media.RingtoneManager.TYPE_RINGTONE
        )
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Incoming call notifications"
            enableVibration(true)
            // The values alternate off and on durations in milliseconds: start at once, vibrate
            // 1000, pause 500, vibrate 1000.
            vibrationPattern = longArrayOf(0, 1000, 500, 1000)
            // PUBLIC shows the full caller details on the lock screen rather than a redacted
            // version.
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setBypassDnd(true)
            // On channel-based Android versions, this channel sound with ringtone usage decides
            // what plays, rather than the builder's setSound.
            setSound(
                ringtoneUri,
                android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
        }
        nm.createNotificationChannel(channel)
        Log.d(TAG, "Notification channel created: $CHANNEL_ID importance=HIGH")
    }

    /**
     * Any kind other than exactly "video", including null or "audio", yields the voice label.
     */
    fun incomingCallLabel(kind: String?): String {
        return if (kind == "video") "Incoming video call" else "Incoming voice call"
    }

    /**
     * Read-only summary of the OS power states that can delay or swallow
     * a background incoming-call push on a locked device.
     */
    fun powerStateSummary(context: Context): String {
        // A query that throws becomes null and appears as "null" in the summary, so one failing
        // reading does not hide the others.
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val powerSave = try { pm?.isPowerSaveMode } catch (_: Exception) { null }
        val deviceIdle = try { pm?.isDeviceIdleMode } catch (_: Exception) { null }
        val ignoringOpt = isIgnoringBatteryOptimizations(context)
        val bucket = standbyBucket(context)
        val fsi = fullScreenIntentGrant(context)
        return "saver=$powerSave doze=$deviceIdle dozeExempt=$ignoringOpt bucket=$bucket fsi=$fsi"
    }

    /**
     * Returns true, not false, when PowerManager is missing or the query throws.
     */
    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            ?: return true
        return try {
            pm.isIgnoringBatteryOptimizations(context.packageName)
        } catch (_: Exception) {
            true
        }
    }

    private fun standbyBucket(context: Context): String {
        // App standby buckets exist from API 28. Earlier versions report "n/a", a missing service
        // reports "unknown", and an unlisted value prints as "bucket" followed by its number.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return "n/a"
        val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
            ?: return "unknown"
        return try {
            when (val bucket = usm.appStandbyBucket) {
                UsageStatsManager.STANDBY_BUCKET_ACTIVE -> "active"
                UsageStatsManager.STANDBY_BUCKET_WORKING_SET -> "working_set"
                UsageStatsManager.STANDBY_BUCKET_FREQUENT -> "frequent"
                UsageStatsManager.STANDBY_BUCKET_RARE -> "rare"
                UsageStatsManager.STANDBY_BUCKET_RESTRICTED -> "restricted"
                else -> "bucket$bucket"
            }
        } catch (_: Exception) {
            "unknown"
        }
    }

    private fun fullScreenIntentGrant(context: Context): String {
        // canUseFullScreenIntent exists from API 34, so older versions report "n/a". Otherwise the
        // result is "true", "false" or "unknown" on failure.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return "n/a"
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            ?: return "unknown"
        return try {
            nm.canUseFullScreenIntent().toString()
        } catch (_: Exception) {
            "unknown"
        }
    }

    /**
     * Show incoming call notification with full-screen intent.
     */
    fun showIncomingCall(context: Context, data: Map<String, String>) {
        // Pushes without call_id are dropped. Set.add returns false for an ID already present, so
        // each call reaches the code below at most once per process.
        val callId = data["call_id"] ?: return
        if (!processedCallIds.add(callId)) return  // already shown

        // A blank or missing caller_name falls back to the first 8 characters of caller_user_id,
        // then to a fixed label. For example, a blank name with caller_user_id "abcdef123456"
        // gives "abcdef12".
        val callerName = data["caller_name"]?.takeIf { !it.isNullOrBlank() }
            ?: data["caller_user_id"]?.take(8)
            ?: "Incoming call"
        val kind = data["kind"] ?: "audio"
        val conversationId = data["conversation_id"] ?: ""
        val label = incomingCallLabel(kind)

        // No notification while the app is in the foreground.
        if (MainActivity.isActivityResumed) {
            Log.d(TAG, "Skipping notification — app in foreground: call=$callId")
            return
        }

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel must exist at HIGH importance before notify, or heads-up and full-screen
        // display are unavailable.
        ensureChannel(context, nm)

        // Tag and ID come from the same string. showMissedCall rebuilds "call-<callId>" and its
        // hashCode to cancel this notification, so both formulas must stay in step.
        val notifId = "call-$callId".hashCode()
        val notificationTag = "call-$callId"

        val contentIntent = Intent(context, CallActivity::class.java).apply {
            // NEW_TASK is required because the launch comes from outside an Activity. CLEAR_TOP
            // clears any activities above an existing CallActivity so it is brought to the front
            // instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("callId", callId)
            putExtra("callerName", callerName)
            putExtra("mediaKind", kind)
            putExtra("conversationId", conversationId)
        }
        // The content and accept intents target the same activity and differ only in extras, which
        // PendingIntent matching ignores. Request codes notifId and notifId + 1 keep them from
        // collapsing into one, and FLAG_UPDATE_CURRENT refreshes extras on re-use.
        val fullScreenPendingIntent = PendingIntent.getActivity(
            context, notifId, contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Accepting opens CallActivity with the accept action.
        val acceptIntent = Intent(context, CallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("callId", callId)
            putExtra("callerName", callerName)
            putExtra("mediaKind", kind)
            putExtra("conversationId", conversationId)
            putExtra("callAction", "accept")
        }
        val acceptPending = PendingIntent.getActivity(
            context, notifId + 1, acceptIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Decline goes to a broadcast receiver rather than an activity, carrying the tag and ID
        // that identify this notification.
        val declineIntent = Intent(context, CallActionReceiver::class.java).apply {
            action = "com.renravo.CALL_DECLINE"
            putExtra("callId", callId)
            putExtra("notifTag", notificationTag)
            putExtra("notifId", notifId)
            putExtra("conversationId", conversationId)
        }
        val declinePending = PendingIntent.getBroadcast(
            context, notifId + 2, declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Caller shown in the call-style notification.
        val caller = Person.Builder()
            .setName(callerName)
            .setImportant(true)
            .build()

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        builder.setSmallIcon(R.drawable.ic_notification)
        builder.setContentTitle(callerName)
        builder.setContentText(label)
        builder.setCategory(Notification.CATEGORY_CALL)
        // Priority only takes effect on versions without channels. On newer versions, the
        // channel's HIGH importance governs.
        builder.setPriority(Notification.PRIORITY_MAX)
        builder.setVisibility(Notification.VISIBILITY_PUBLIC)
        // Ongoing, not auto-cancelled, full-screen with high priority.
        builder.setOngoing(true)
        builder.setAutoCancel(false)
        // Passing true marks the full-screen intent as high priority. The same PendingIntent also
        // serves as the tap action.
        builder.setFullScreenIntent(fullScreenPendingIntent, true)
        builder.setContentIntent(fullScreenPendingIntent)
        // Incoming-call style: decline + accept actions.
        builder.setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declinePending, acceptPending))

        // Ringtone + vibration on the notification itself
        builder.setVibrate(longArrayOf(0, 1000, 500, 1000))
        // Vibration and sound are repeated on the builder for versions without channels, where the
        // channel settings do not apply.
        builder.setSound(android.media.RingtoneManager.getDefaultUri(
            android.media.RingtoneManager.TYPE_RINGTONE
        ))

        val notification = builder.build()
        // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or the user
        // responds to it.
        notification.flags = notification.flags or Notification.FLAG_INSISTENT

        // Posting again with the same tag and ID replaces the existing notification rather than
        // adding another.
        nm.notify(notificationTag, notifId, notification)

        Log.d(TAG, "Incoming call notification shown: call=$callId caller=$callerName")
    }

    // --- Missed call notifications ---

    const val MISSED_CHANNEL_ID = "serenchat-missed-calls"
    const val MISSED_CHANNEL_NAME = "Missed calls"
    /**
     * Holds call IDs already turned into a missed-call notification. A repeated missed_call push
     * for the same ID is ignored for the life of the process.
     */
    private val processedMissedCallIds = mutableSetOf<String>()

    /**
     * Unlike ensureChannel, this keeps an existing channel whatever its importance. DEFAULT
     * importance plays a sound without a heads-up display.
     */
    private fun ensureMissedChannel(nm: NotificationManager) {
        if (nm.getNotificationChannel(MISSED_CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            MISSED_CHANNEL_ID,
            MISSED_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Missed call notifications"
            setSound(
                android.media.RingtoneManager.getDefaultUri(
                    android.media.RingtoneManager.TYPE_NOTIFICATION
                ),
                android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
        }
        nm.createNotificationChannel(channel)
        Log.d(TAG, "Missed call channel created: $MISSED_CHANNEL_ID")
    }

    /** Show a missed call notification. Groups by conversationId with a ×N counter. */
    fun showMissedCall(context: Context, data: Map<String, String>) {
        val callId = data["call_id"] ?: return
        // The ID is recorded before the handled check, so a handled call is also marked and is
        // never checked again.
        if (!processedMissedCallIds.add(callId)) return  // already shown

        // Skip calls that were already answered or declined.
        if (handledCallIds.contains(callId)) {
            Log.d(TAG, "Skipping missed call notification — call already handled: $callId")
            return
        }

        // Signal CallActivity that the call has ended
        CallActivity.setCallEnded()

        val callerName = data["caller_name"]?.takeIf { !it.isNullOrBlank() }
            ?: data["caller_user_id"]?.take(8)
            ?: "Unknown"
        val kind = data["kind"] ?: "audio"
        // Without a conversation_id, the callId serves as the key, so such a call gets its own
        // counter and notification.
        val conversationId = data["conversation_id"] ?: callId

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ensureMissedChannel(nm)

        // Clear the incoming call notification.
        val previousTag = "call-$callId"
        // Cancels the ringing notification that showIncomingCall posted, using the same tag and
        // hashCode derivation.
        nm.cancel(previousTag, previousTag.hashCode())

        // Missed calls are counted per conversation.
        val prefs = context.getSharedPreferences("missed_call_counts", Context.MODE_PRIVATE)
        // The count persists in SharedPreferences keyed by conversationId and grows by one per
        // missed call. For example, a third missed call in one conversation stores 3. apply()
        // writes asynchronously.
        val count = prefs.getInt(conversationId, 0) + 1
        prefs.edit().putInt(conversationId, count).apply()

        // A count above 1 overrides the kind. For example, count 3 gives "3 missed calls", while
        // count 1 with kind "video" gives "Missed video call".
        val label = if (count > 1) "$count missed calls"
            else if (kind == "video") "Missed video call"
            else "Missed voice call"

        // Tag and ID are keyed by conversation, so each new missed call replaces that
        // conversation's earlier notification with the updated count instead of adding another.
        val missedNotifId = "missed-$conversationId".hashCode()
        val missedNotifTag = "missed-$conversationId"

        val contentIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("conversationId", conversationId)
            putExtra("callerName", callerName)
            putExtra("missedCall", true)
        }
        val contentPending = PendingIntent.getActivity(
            context, missedNotifId, contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, MISSED_CHANNEL_ID)
        builder.setSmallIcon(R.drawable.ic_notification)
        builder.setContentTitle("Missed call from $callerName")
        builder.setContentText(label)
        builder.setPriority(Notification.PRIORITY_DEFAULT)
        // Auto-cancel dismisses the notification when the user taps it, unlike the ongoing
        // incoming-call notification.
        builder.setAutoCancel(true)
        builder.setContentIntent(contentPending)
        builder.setSound(
            android.media.RingtoneManager.getDefaultUri(
                android.media.RingtoneManager.TYPE_NOTIFICATION
            )
        )

        nm.notify(missedNotifTag, missedNotifId, builder.build())

        Log.d(TAG, "Missed call notification shown: call=$callId caller=$callerName count=$count")
    }

}

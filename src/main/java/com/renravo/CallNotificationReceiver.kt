/*
 * Handles push messages delivered as intent extras and dispatches on the "type" extra. "voip_call"
 * starts CallService in the foreground with the call details, "missed_call" hands the whole data
 * map to CallNotificationHelper.showMissedCall, and "call_aborted" sends a REMOTE_ABORT to
 * CallService only while CallService.instance is set. Unknown types and missing call IDs return
 * without effect. Exceptions are caught and logged so that a malformed message does not crash the
 * receiver.
 */
package com.renravo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.renravo.call.CallService

/**
 * Receives FCM data-only push messages from the backend and starts CallService
 * directly from the receiver context.
 */
class CallNotificationReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "CallNotifReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        try {
            // Push data arrives as intent extras.
            val extras = intent.extras ?: return
            // A message without a type extra is ignored.
            val msgType = extras.getString("type") ?: return

            when (msgType) {
                "voip_call" -> {
                    val data = extractData(extras)
                    val callId = data["call_id"] ?: return
                    val callerName = data["caller_name"] ?: "Unknown"
                    val kind = data["kind"] ?: "audio"
                    val conversationId = data["conversation_id"] ?: ""
                    val peerUserId = data["peer_user_id"] ?: ""
                    // The avatar is read from either of two key spellings, then falls back to an
                    // empty string.
                    val avatarUrl = data["caller_avatar_url"] ?: data["avatarUrl"] ?: ""

                    // Only the first 8 characters of the call ID are logged.
                    Log.w(TAG, "voip_call \u2192 CallService callId=${callId.take(8)}")

                    // Start CallService as a foreground service for the incoming call.
                    val serviceIntent = Intent(context, CallService::class.java).apply {
                        action = "com.renravo.call.START_INCOMING"
                        putExtra("callId", callId)
                        putExtra("callerName", callerName)
                        putExtra("mediaKind", kind)
                        putExtra("conversationId", conversationId)
                        putExtra("peerUserId", peerUserId)
                        putExtra("avatarUrl", avatarUrl)
                    }
                    try {
                        // startForegroundService obliges the service to promote itself to the
                        // foreground shortly after starting. Failures such as background-start
                        // restrictions are caught here so the other branches still behave
                        // normally.
                        context.startForegroundService(serviceIntent)
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to start CallService from receiver", e)
                    }
                }
                "missed_call" -> {
                    val data = extractData(extras)
                    // This only checks that call_id is present. showMissedCall reads it again and
                    // performs its own duplicate and handled checks.
                    data["call_id"] ?: return
                    CallNotificationHelper.showMissedCall(context, data)
                }
                "call_aborted" -> {
                    // Caller cancelled the ring. If CallService is still running,
                    // tell it to stop for this callId.
                    val data = extractData(extras)
                    val callId = data["call_id"] ?: ""
                    val reason = data["reason"] ?: "caller_hangup"
                    if (callId.isEmpty()) return
                    // The abort is sent only while a CallService instance exists, so it never
                    // starts a new service just to stop it.
                    if (CallService.instance != null) {
                        Log.w(TAG, "call_aborted push → REMOTE_ABORT callId=$callId reason=$reason")
                        val abortIntent = Intent(context, CallService::class.java).apply {
                            action = "com.renravo.call.REMOTE_ABORT"
                            putExtra("callId", callId)
                            putExtra("reason", reason)
                        }
                        try {
                            context.startService(abortIntent)
                        } catch (e: Exception) {
                            Log.w(TAG, "Failed to deliver REMOTE_ABORT", e)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error handling FCM message", e)
        }
    }

    /**
     * Copies every extra that getString can read as a String. Non-string values return null and
     * are skipped, so numeric extras are absent from the map.
     */
    private fun extractData(extras: Bundle): Map<String, String> {
        val map = mutableMapOf<String, String>()
        for (key in extras.keySet()) {
            @Suppress("DEPRECATION")
            val value = extras.getString(key)
            if (value != null) map[key] = value
        }
        return map
    }
}

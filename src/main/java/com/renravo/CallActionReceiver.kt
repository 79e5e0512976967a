/*
 * Declines an incoming call from its notification by tearing the call down locally, on the server
 * and in React Native JavaScript. onReceive dismisses the notification, marks the call handled,
 * starts a background REST request to end the call, posts a hangup to any running CallService, and
 * emits a NativeCallDeclined event. None of these steps is awaited, and their failures are only
 * logged or swallowed.
 */
package com.renravo

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.renravo.call.CallService
import java.net.HttpURLConnection
import java.net.URL

/**
 * Handles the "Decline" button on the incoming-call notification.
 *
 * Also notifies JS when the React context is still alive.
 */
class CallActionReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    // Both extras are required, so a broadcast missing either is dropped silently, while a missing
    // notifId falls back to 0.
    val callId = intent.getStringExtra("callId") ?: return
    val notifTag = intent.getStringExtra("notifTag") ?: return
    val notifId = intent.getIntExtra("notifId", 0)

    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // Only the decline action does anything; any other action is ignored.
    when (intent.action) {
      "com.renravo.CALL_DECLINE" -> {
        Log.d(TAG, "Decline pressed for call=$callId")

        // Dismiss the incoming-call notification
        nm.cancel(notifTag, notifId)
        CallNotificationHelper.markCallHandled(callId)
        MainActivity.launchedFromLockScreen = false

        // Hang up via API
        declineCallViaApi(context, callId)

        // If the CallService is running, hang it up
        CallService.instance?.let { cs ->
          Handler(Looper.getMainLooper()).post { cs.hangup("callee_declined") }
        }

        // Notify JS; does nothing when the RN context is not available.
        emitDeclineEvent(context, callId)
      }
    }
  }

  private fun declineCallViaApi(context: Context, callId: String) {
    // A new thread is used because Android forbids network I/O on the main thread, where receivers
    // run.
    Thread {
      try {
        val prefs = ChatAuthPrefs.get(context)
        val baseUrl = prefs.getString("api_base_url", null)
        val token = prefs.getString("auth_token", null)
        // Without stored credentials the server is never told, but the local teardown in onReceive
        // still happens.
        if (baseUrl == null || token == null) {
          Log.w(TAG, "No API credentials — can't decline via REST")
          return@Thread
        }

        val url = URL("$baseUrl/calls/$callId/end")
        val conn = (url.openConnection() as HttpURLConnection).apply {
          requestMethod = "POST"
          setRequestProperty("Authorization", "Bearer $token")
          setRequestProperty("Content-Type", "application/json")
          connectTimeout = 10_000
          readTimeout = 10_000
          doOutput = true
        }
        try {
          conn.outputStream.write("""{"reason":"callee_declined"}""".toByteArray())
          // Reading responseCode sends the body and waits for the reply within the 10-second
          // timeouts; the code is only logged.
          val code = conn.responseCode
          Log.d(TAG, "Decline API response: $code for call=$callId")
        } finally {
          conn.disconnect()
        }
      } catch (e: Exception) {
        Log.e(TAG, "Failed to decline call via API", e)
      }
    }.start()
  }

  /**
   * Notify JS to reset call state when the RN context is alive.
   */
  private fun emitDeclineEvent(context: Context, callId: String) {
    try {
      // Returns quietly when there is no loaded React context.
      val appContext = context.applicationContext as? MainApplication ?: return
      val reactContext = appContext.reactHost?.currentReactContext ?: return

      // Failures are swallowed here because the decline has already been handled natively.
      Handler(Looper.getMainLooper()).post {
        try {
          val params = Arguments.createMap().apply {
            putString("callId", callId)
          }
          reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            ?.emit("NativeCallDeclined", params)
        } catch (_: Exception) {
          // Non-fatal.
        }
      }
    } catch (_: Exception) {
      // Non-fatal.
    }
  }

  companion object {
    private const val TAG = "CallActionReceiver"
    const val KEY_ACCEPTED_CALL_ID = "accepted_call_id"
    const val KEY_ACCEPTED_KIND = "accepted_kind"
    const val KEY_ACCEPTED_CALLER_NAME = "accepted_caller_name"
    const val KEY_ACCEPTED_CONVERSATION_ID = "accepted_conversation_id"
    const val PREFS_NAME = "call_intent_prefs"
  }
}

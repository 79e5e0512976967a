/*
 * MainActivity hosts the React Native UI and turns notification taps carried in its launch intents
 * into actions: accepting or declining a call, opening a missed-call conversation, or opening a
 * message conversation, each reported to JS as a device event. onCreate and onNewIntent pass the
 * intent through the same handlers. Message navigation is held in fields and a SharedPreferences
 * entry, and onResume emits it only once the keyguard is unlocked. Accept and decline also POST to
 * a server on a background thread, using the base URL and token from ChatAuthPrefs. The activity
 * also themes the navigation bar, pads the content above the keyboard, and publishes its resume
 * and lock-screen state through companion fields.
 */
package com.renravo

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.renravo.call.CallActivity
import com.renravo.call.CallService

import java.net.HttpURLConnection
import java.net.URL

class MainActivity : ReactActivity() {

  /** True when MainActivity was brought to foreground by a message notification tap. */
  private var fromMessageNotification: Boolean = false

  // Pending message navigation, emitted to JS on resume
  private var pendingMsgConversationId: String? = null
  /**
   * Title and peer id fall back to empty strings; only a null pendingMsgConversationId means
   * nothing is pending.
   */
  private var pendingMsgTitle: String = ""
  private var pendingMsgPeerUserId: String = ""

  override fun onNewIntent(intent: Intent) {
    val extras = intent.extras
    Log.d("MainActivity", "onNewIntent: intent=$intent extras=$extras")
    // Read before handleMessageNotification sets this extra to false, so onResume still sees the
    // tap and skips its keyguard early return.
    fromMessageNotification = intent.getBooleanExtra("messageNotification", false)
    super.onNewIntent(intent)
    // Runs before handleCallAction, because a decline there resets launchedFromLockScreen to false
    // after this sets it.
    checkLockScreenState(intent)
    handleCallAction(intent)
    handleMissedCallNavigation(intent)
    handleMessageNotification(intent)
    // Runs last so every handler above has read the call extras before they are removed from the
    // intent.
    clearCallIntentExtras(intent)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    val extras = intent?.extras
    Log.d("MainActivity", "onCreate: intent=$intent extras=$extras")
    fromMessageNotification = intent?.getBooleanExtra("messageNotification", false) ?: false
    checkLockScreenState(intent)
    handleCallAction(intent)
    handleMessageNotification(intent)
    // A recreated activity gets the same launching intent, so its call action must not run again.
    intent?.removeExtra("callAction")
    // Passing null instead of savedInstanceState means no saved view or fragment state is restored
    // when the activity is recreated.
    super.onCreate(null)
    applyNavigationBarTheme()
    // Applies the theme a second time from the main-thread queue, after the rest of onCreate has
    // run.
    window.decorView.post { applyNavigationBarTheme() }
    applyImeInsetsWorkaround()
  }

  override fun onDestroy() {
    currentInstance = null
    super.onDestroy()
  }

  override fun onResume() {
    super.onResume()
    currentInstance = this
    isActivityResumed = true
    applyNavigationBarTheme()
    val km = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    // Example: the screen is locked, the launch was not a lock-screen call tap or a message tap,
    // and no CallActivity is showing. In that case the lock-screen window flags are cleared and
    // the rest of onResume is skipped, including the pending navigation and the notification
    // cancel.
    if (km.isKeyguardLocked && !launchedFromLockScreen && !fromMessageNotification && CallActivity.activeInstance == null) {
      clearLockScreenFlags()
      return
    }
    // While the keyguard is locked, pending message navigation stays stored in the fields and
    // prefs until a later unlocked resume.
    if (!km.isKeyguardLocked) {
      processPendingMessageNavigation()
    }
    // Cleared so the next resume applies the normal keyguard check again.
    fromMessageNotification = false
    val callSvc = CallService.instance
    val id = callSvc?.callInfo?.callId
    if (id != null) {
      // Uses the same "call-<id>" tag, with its hashCode as id, that handleCallAction cancels.
      val tag = "call-" + id
      (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(tag, tag.hashCode())
    }
    if (launchedFromLockScreen) {
      // Posts four times, at 100, 500, 1500 and 3000 ms. Each post that finds a React context
      // emits, so JS can receive the redrain event up to four times.
      for (delay in longArrayOf(100, 500, 1500, 3000)) {
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
          emitCallRedrain()
        }, delay)
      }
    }
  }

  override fun onPause() {
    super.onPause()
    isActivityResumed = false
  }

  /**
   * currentInstance is null whenever the activity is stopped or destroyed, and onResume sets it
   * again.
   */
  override fun onStop() {
    super.onStop()
    currentInstance = null
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Reapplies the bar colors so a day/night switch delivered here takes effect without
    // recreating the activity.
    applyNavigationBarTheme()
  }

  /**
   * Pads the bottom of the content view so it ends at the top of the keyboard.
   * The padding is the largest of the root IME inset, the dispatched IME inset
   * and the overlap between the content view and the visible window frame.
   */
  private var lastImePadding = -1

  /**
   * Two listeners feed recomputeImePadding. Inset dispatch passes its live insets, while global
   * layout passes null, so only root insets and frame overlap count there. lastImePadding starts
   * at -1, so the first result, even 0, is always applied.
   */
  private fun applyImeInsetsWorkaround() {
    val contentView = findViewById<View>(android.R.id.content)

    // Recompute whenever window insets are dispatched
    ViewCompat.setOnApplyWindowInsetsListener(contentView) { _, insets ->
      recomputeImePadding(contentView, insets)
      // The insets are returned unconsumed, so child views still receive them.
      insets
    }

    // Also recompute on every global layout pass
    contentView.viewTreeObserver.addOnGlobalLayoutListener {
      // setPadding itself triggers another layout and this listener fires again. The equality
      // check on lastImePadding stops that from looping.
      recomputeImePadding(contentView, null)
    }
  }

  /** Computes and applies the bottom padding; only applies it when it changed. */
  private fun recomputeImePadding(v: View, liveInsets: WindowInsetsCompat?) {
    val rootInsets = ViewCompat.getRootWindowInsets(v)
    val rootImeInsets = rootInsets?.getInsets(WindowInsetsCompat.Type.ime())?.bottom ?: 0
    val dispInsets = liveInsets?.getInsets(WindowInsetsCompat.Type.ime())?.bottom ?: 0

    // Overlap between the content view bottom and the visible window frame
    val visRect = android.graphics.Rect()
    v.getWindowVisibleDisplayFrame(visRect)
    val location = IntArray(2).also { v.getLocationOnScreen(it) }
    // contentBottom is the screen y of the view's bottom edge and visRect.bottom is the bottom of
    // the visible window frame. Example: contentBottom 2400 and visible bottom 1500 give an
    // overlap of 900.
    val contentBottom = location[1] + v.height
    // Overlap only counts when some IME source reports the keyboard. Otherwise a gap between the
    // content bottom and the visible frame is not padded.
    val frameOverlap = if (
      (rootInsets != null && rootInsets.isVisible(WindowInsetsCompat.Type.ime()))
      || rootImeInsets > 0
      || dispInsets > 0
    ) {
      (contentBottom - visRect.bottom).coerceAtLeast(0)
    } else {
      0  // no IME source reports the keyboard — no frame overlap padding
    }
    // Desired padding is the largest of:
    //   1. rootImeInsets — IME inset of the root window insets
    //   2. dispInsets    — IME inset of the dispatched insets
    //   3. frameOverlap  — overlap with the visible window frame
    val newPad = maxOf(rootImeInsets, dispInsets, frameOverlap)

    val ws = rootInsets ?: liveInsets
    // Both navigation-bar values feed only the log line below and do not affect the padding.
    val navIgnoring = ws?.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars())?.bottom ?: 0
    val navVisible = ws?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom ?: 0

    if (newPad != lastImePadding) {
      lastImePadding = newPad
      Log.w("IME_FIX", "sdk=${Build.VERSION.SDK_INT} rootIme=$rootImeInsets dispIme=$dispInsets " +
        "frameOverlap=$frameOverlap visibleBottom=${visRect.bottom} contentBottom=$contentBottom " +
        "navIgn=$navIgnoring navVis=$navVisible pad=$newPad")
      // Left, top and right padding are forced to 0 each time the bottom padding changes.
      v.setPadding(0, 0, 0, newPad)
    }
  }

  /**
   * Sets launchedFromLockScreen to true only for a plain tap on a call notification: no action
   * button, not a missed call, and the keyguard currently locked. Example: tapping the body of an
   * incoming-call notification on a locked phone gives true, while pressing Accept gives false.
   */
  private fun checkLockScreenState(intent: Intent?) {
    val hasCallExtra = intent?.getBooleanExtra("fromCallNotification", false) ?: false
    val callAction = intent?.getStringExtra("callAction")
    val isMissedCall = intent?.getBooleanExtra("missedCall", false) ?: false
    launchedFromLockScreen = hasCallExtra &&
      callAction == null &&
      !isMissedCall &&
      (getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked
  }

  /**
   * Only removes extras from the intent passed in, so a later read of that same intent does not
   * repeat the call or missed-call handling.
   */
  private fun clearCallIntentExtras(intent: Intent) {
    if (intent.getBooleanExtra("fromCallNotification", false)) {
      intent.removeExtra("fromCallNotification")
      intent.removeExtra("callAction")
      intent.removeExtra("callId")
      intent.removeExtra("callerName")
      intent.removeExtra("kind")
      intent.removeExtra("conversationId")
    }
    if (intent.getBooleanExtra("missedCall", false)) {
      intent.removeExtra("missedCall")
    }
  }

  /**
   * A missing conversationId ends handling silently. Otherwise the stored missed-call count for
   * that conversation is removed, and the tap reaches JS 300 ms later.
   */
  private fun handleMissedCallNavigation(intent: Intent?) {
    if (intent == null || !intent.getBooleanExtra("missedCall", false)) return
    val conversationId = intent.getStringExtra("conversationId") ?: return
    val callerName = intent.getStringExtra("callerName") ?: ""

    getSharedPreferences("missed_call_counts", Context.MODE_PRIVATE)
      .edit().remove(conversationId).apply()

    // Emit the navigation event to JS after a short delay
    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ emitMissedCallTapped(conversationId, callerName) }, 300)
  }

  private fun handleMessageNotification(intent: Intent?) {
    if (intent == null || !intent.getBooleanExtra("messageNotification", false)) return

    val conversationId = intent.getStringExtra("conversationId") ?: return
    val title = intent.getStringExtra("conversationTitle") ?: ""
    val peerUserId = intent.getStringExtra("peerUserId") ?: ""

    // Sets the extra to false so handling the same intent again returns at the first check.
    intent.putExtra("messageNotification", false)
    (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel("msg-$conversationId", "msg-$conversationId".hashCode())

    // Store pending navigation — emitted to JS on resume
    pendingMsgConversationId = conversationId
    pendingMsgTitle = title
    pendingMsgPeerUserId = peerUserId

    // Also persist it
    getSharedPreferences("pending_msg_nav", Context.MODE_PRIVATE).edit().putString("conversationId", conversationId).putString("title", title).putString("peerUserId", peerUserId).putLong("timestamp", System.currentTimeMillis()).commit()
  }

  /**
   * In-memory fields win over the prefs. Only the id field is reset, since a null id alone marks
   * the fields empty. The prefs fallback is honoured for 30 s. Example: saved at time t and
   * resumed at t+45000 ms, the difference exceeds 30000, so the entry is cleared and nothing is
   * emitted.
   */
  private fun processPendingMessageNavigation() {
    var conversationId = pendingMsgConversationId
    var title = pendingMsgTitle
    var peerUserId = pendingMsgPeerUserId
    pendingMsgConversationId = null
    if (conversationId == null) {
      val prefs = getSharedPreferences("pending_msg_nav", Context.MODE_PRIVATE)
      val savedId = prefs.getString("conversationId", null) ?: return
      val timestamp = prefs.getLong("timestamp", 0)
      if (System.currentTimeMillis() - timestamp > 30 * 1000) {
        prefs.edit().clear().apply()
        return
      }
      conversationId = savedId
      title = prefs.getString("title", "") ?: ""
      peerUserId = prefs.getString("peerUserId", "") ?: ""
    }

    // The prefs entry is not cleared here. emitMessageNotificationTapped clears it once an emit
    // reaches a React context.
    emitMessageNavigationEvent(conversationId, title, peerUserId)
  }

  /**
   * Four posts at 300, 1000, 2000 and 4000 ms each capture the same values. Every one that finds a
   * React context emits, so JS may receive the same tap more than once even after the prefs are
   * cleared.
   */
  private fun emitMessageNavigationEvent(conversationId: String, title: String, peerUserId: String) {
    // Emit repeatedly at increasing delays
    for (delay in longArrayOf(300, 1000, 2000, 4000)) {
      android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ emitMessageNotificationTapped(conversationId, title, peerUserId) }, delay)
    }
  }

  /**
   * Needs both callAction and callId. The notification is cancelled and the call marked handled
   * for any action value, but only "accept" and "decline" do more.
   */
  private fun handleCallAction(intent: Intent?) {
    if (intent == null) return
    val action = intent.getStringExtra("callAction") ?: return
    val callId = intent.getStringExtra("callId") ?: return
    // Cancel the call notification and mark the call as handled
    (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel("call-" + callId, ("call-" + callId).hashCode())
    CallNotificationHelper.markCallHandled(callId)
    if (action == "accept") {
      acceptCallViaApi(callId)
      // Stores the accepted call with defaults of "audio" for kind and empty strings for a missing
      // name or conversation. commit() makes the write synchronous.
      getSharedPreferences("call_intent_prefs", Context.MODE_PRIVATE).edit().putString("accepted_call_id", callId).putString("accepted_caller_name", intent.getStringExtra("callerName") ?: "").putString("accepted_kind", intent.getStringExtra("kind") ?: "audio").putString("accepted_conversation_id", intent.getStringExtra("conversationId") ?: "").commit()
    } else if (action == "decline") {
      // Reset lock screen state since the call is declined
      launchedFromLockScreen = false
      declineCallViaApi(callId)
      emitDeclineEvent(callId)
      // The 200 ms delay lets the decline work above be queued before the task moves to the back.
      // Any exception from moveTaskToBack is ignored.
      android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
        try {
          moveTaskToBack(true)
        } catch (_: Exception) {
        }
      }, 200)
    }
  }

  private fun acceptCallViaApi(callId: String) {
    // Starts a new thread for each call, because HttpURLConnection may not run on the main thread.
    // The result is never reported back.
    Thread { postAcceptCallRequest(callId) }.start()
  }

  private fun declineCallViaApi(callId: String) {
    Thread { postDeclineCallRequest(callId) }.start()
  }

  /**
   * Returns without a request when the base URL or token is missing. The callId is URL-encoded
   * into the path. Reading responseCode makes the POST complete before disconnect, and all
   * exceptions are swallowed, so a failure leaves no trace.
   */
  fun postAcceptCallRequest(callId: String) {
    try {
      val prefs = ChatAuthPrefs.get(this)
      val apiBase = prefs.getString("api_base_url", null)
      val token = prefs.getString("auth_token", null)
      if (apiBase == null || token == null) return
      val url = URL("$apiBase/calls/${android.net.Uri.encode(callId)}/answer")
      val conn = url.openConnection() as HttpURLConnection
      conn.requestMethod = "POST"
      conn.setRequestProperty("Authorization", "Bearer $token")
      conn.setRequestProperty("Content-Type", "application/json")
      conn.connectTimeout = 10000
      conn.readTimeout = 10000
      conn.doOutput = true
      try {
        conn.outputStream.write("{}".toByteArray(Charsets.UTF_8))
        conn.responseCode
      } finally {
        conn.disconnect()
      }
    } catch (_: Exception) {
    }
  }

  /**
   * Same request flow as postAcceptCallRequest, but it posts to the /end path with a body giving
   * the reason callee_declined.
   */
  fun postDeclineCallRequest(callId: String) {
    try {
      val prefs = ChatAuthPrefs.get(this)
      val apiBase = prefs.getString("api_base_url", null)
      val token = prefs.getString("auth_token", null)
      if (apiBase == null || token == null) return
      val url = URL("$apiBase/calls/${android.net.Uri.encode(callId)}/end")
      val conn = url.openConnection() as HttpURLConnection
      conn.requestMethod = "POST"
      conn.setRequestProperty("Authorization", "Bearer $token")
      conn.setRequestProperty("Content-Type", "application/json")
      conn.connectTimeout = 10000
      conn.readTimeout = 10000
      conn.doOutput = true
      try {
        conn.outputStream.write("{\"reason\":\"callee_declined\"}".toByteArray(Charsets.UTF_8))
        conn.responseCode
      } finally {
        conn.disconnect()
      }
    } catch (_: Exception) {
    }
  }

  /**
   * Like every emitter below, it looks up the current React context through MainApplication. If
   * there is none, the event is dropped, and any exception is swallowed.
   */
  private fun emitCallAcceptedEvent(callId: String) {
    try {
      val rctContext: ReactContext? = (application as MainApplication).reactHost?.currentReactContext
      if (rctContext != null) {
        val params = Arguments.createMap()
        params.putString("callId", callId)
        rctContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit("NativeCallAccepted", params)
      }
    } catch (_: Exception) {
    }
  }

  private fun emitDeclineEvent(callId: String) {
    try {
      val rctContext: ReactContext? = (application as MainApplication).reactHost?.currentReactContext
      if (rctContext != null) {
        val params = Arguments.createMap()
        params.putString("callId", callId)
        rctContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit("NativeCallDeclined", params)
      }
    } catch (_: Exception) {
    }
  }

  fun emitCallRedrain() {
    try {
      val rctContext: ReactContext? = (application as MainApplication).reactHost?.currentReactContext
      if (rctContext != null) {
        // Sends the event with no payload.
        rctContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit("call:redrain", null)
      }
    } catch (_: Exception) {
    }
  }

  fun emitMessageNotificationTapped(conversationId: String, title: String, peerUserId: String) {
    try {
      val rctContext: ReactContext? = (application as MainApplication).reactHost?.currentReactContext
      if (rctContext != null) {
        val params = Arguments.createMap()
        params.putString("conversationId", conversationId)
        params.putString("title", title)
        params.putString("peerUserId", peerUserId)
        rctContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit("MessageNotificationTapped", params)
        // Once JS has the tap, the persisted entry is used up and a later resume must not repeat it.
        getSharedPreferences("pending_msg_nav", Context.MODE_PRIVATE).edit().clear().apply()
      }
    } catch (_: Exception) {
    }
  }

  /**
   * Unlike the message emitter, a successful emit here clears no stored state.
   */
  private fun emitMissedCallTapped(conversationId: String, callerName: String) {
    try {
      val rctContext: ReactContext? = (application as MainApplication).reactHost?.currentReactContext
      if (rctContext != null) {
        val params = Arguments.createMap()
        params.putString("conversationId", conversationId)
        params.putString("callerName", callerName)
        rctContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit("MissedCallTapped", params)
      }
    } catch (_: Exception) {
    }
  }

  /**
   * Colors the navigation bar and its buttons to match the current day/night mode.
   */
  fun applyNavigationBarTheme() {
    // Masking uiMode isolates the night bits, so any value other than UI_MODE_NIGHT_YES, including
    // undefined, is treated as light.
    val isDark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    window.navigationBarColor = if (isDark) Color.parseColor("#0F0F12") else Color.parseColor("#FFFFFF")
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Turns off the system contrast scrim, so the chosen bar color shows as set.
      window.isNavigationBarContrastEnforced = false
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // The mask limits the change to the light-navigation flag. Dark mode passes 0 to clear it,
      // so the buttons draw light on the dark bar.
      window.insetsController?.setSystemBarsAppearance(
        if (isDark) 0 else WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
      )
    } else {
      var sv = window.decorView.systemUiVisibility
      // Before API R the same effect comes from clearing or setting the light-navigation bit in
      // systemUiVisibility, leaving the other bits unchanged.
      sv = if (isDark) sv and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv() else sv or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
      window.decorView.systemUiVisibility = sv
    }
  }

  /**
   * Clears all lock screen display flags.
   */
  fun clearLockScreenFlags() {
    // setShowWhenLocked and setTurnScreenOn exist only from O_MR1. The window flags below are
    // cleared on every version.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(false)
      setTurnScreenOn(false)
    }
    window.clearFlags(
      WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
      WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
      WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    )
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "serendipity"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
    DefaultReactActivityDelegate(
      this,
      mainComponentName,
      fabricEnabled)

  /**
   * Static, volatile state that other components can read from any thread. launchedFromLockScreen
   * is written by checkLockScreenState and reset by a decline in handleCallAction.
   */
  companion object {
    /** Tracks whether MainActivity is in the foreground. */
    @Volatile var isActivityResumed: Boolean = false

    /** Tracks whether MainActivity was launched from a call notification on the lock screen. */
    @Volatile var launchedFromLockScreen: Boolean = false

    /** The currently active MainActivity instance (if any). */
    @Volatile var currentInstance: MainActivity? = null
  }
}

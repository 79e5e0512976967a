package com.renravo

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.Person

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.module.annotations.ReactModule
import com.renravo.call.CallActivity

import org.json.JSONObject

@ReactModule(name = CallIntentModule.NAME)
class CallIntentModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  companion object {
    const val NAME = "CallIntentModule"

    internal const val SUMMARY_ID = -1648221862 // stable int id for the messages summary
  }

  // Exposes whether MainActivity was launched from a lock-screen call
  // notification at the time the constants are read.
  override fun getConstants(): Map<String, Any> {
    return mapOf("launchedFromLockScreen" to MainActivity.launchedFromLockScreen)
  }

  @ReactMethod
  fun getPendingMessageNavigation(promise: Promise) {
    try {
      val prefs = reactApplicationContext.getSharedPreferences("pending_msg_nav", Context.MODE_PRIVATE)
      val conversationId = prefs.getString("conversationId", null)
      if (conversationId == null) {
        promise.resolve(null)
        return
      }
      // Ignore stale entries older than 30 seconds
      val timestamp = prefs.getLong("timestamp", 0)
      // A missing timestamp reads as 0, so an entry without one always counts as stale. The 30_000
      // ms window covers a tap that has just happened. A timestamp in the future passes the check.
      if (System.currentTimeMillis() - timestamp > 30_000) {
        // Clearing wipes the whole pending_msg_nav file, not just the stale keys.
        prefs.edit().clear().apply()
        promise.resolve(null)
        return
      }

      val result = Arguments.createMap()
      result.putString("conversationId", conversationId)
      result.putString("title", prefs.getString("title", "") ?: "")
      result.putString("peerUserId", prefs.getString("peerUserId", "") ?: "")
      // Clear after reading
      prefs.edit().clear().apply()
      promise.resolve(result)
    } catch (_: Exception) {
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun getAcceptedCallData(promise: Promise) {
    try {
      val prefs = reactApplicationContext.getSharedPreferences("call_intent_prefs", Context.MODE_PRIVATE)
      val callId = prefs.getString("accepted_call_id", null)
      if (callId == null) {
        promise.resolve(null)
        return
      }
      val result = Arguments.createMap()
      result.putString("callId", callId)
      result.putString("callerName", prefs.getString("accepted_caller_name", "") ?: "")
      result.putString("kind", prefs.getString("accepted_kind", "audio") ?: "audio")
      result.putString("conversationId", prefs.getString("accepted_conversation_id", "") ?: "")
      // This clears every key in call_intent_prefs, not only the accepted_* ones. commit() writes
      // before the promise resolves, so the accepted call cannot reappear after a process restart.
      prefs.edit().clear().commit()
      promise.resolve(result)
    } catch (_: Exception) {
      promise.resolve(null)
    }
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun peekAcceptedCallId(): String? {
    return try {
      val prefs = reactApplicationContext.getSharedPreferences("call_intent_prefs", Context.MODE_PRIVATE)
      // This only reads the id and never clears it. getAcceptedCallData is the call that consumes
      // it.
      prefs.getString("accepted_call_id", null)
    } catch (_: Exception) {
      null
    }
  }

  /**
   * True while the native CallActivity instance is alive.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun isNativeCallActivityActive(): Boolean {
    return CallActivity.activeInstance != null
  }

  /**
   * Returns the app's build number.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @Suppress("DEPRECATION")
  fun getBuildNumber(): String {
    return reactApplicationContext.packageManager.getPackageInfo(reactApplicationContext.packageName, 0).versionCode.toString()
  }

  /**
   * Cancel a native notification posted with the given tag (its id is the tag's hash).
   */
  @ReactMethod
  fun cancelNativeNotification(tag: String) {
    try {
      val nm = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // The id must match what was passed to notify. Message notifications use tag.hashCode(), so
      // "msg-<conversationId>" cancels them.
      nm.cancel(tag, tag.hashCode())
    } catch (_: Exception) {}
  }

  /**
   * Returns the stored native crash record and deletes it, or resolves null.
   */
  @ReactMethod
  fun consumeNativeCrash(promise: Promise) {
    try {
      promise.resolve(DiagNativeCrash.consume(reactApplicationContext))
    } catch (_: Exception) {
      promise.resolve(null)
    }
  }

  /**
   * Returns the stored process-exit records and deletes them, or resolves null.
   */
  @ReactMethod
  fun consumeProcessExits(promise: Promise) {
    try {
      promise.resolve(DiagProcessExit.consume(reactApplicationContext))
    } catch (_: Exception) {
      promise.resolve(null)
    }
  }

  /**
   * Debug-only: crashes the main thread to test the crash diagnostics.
   */
  @ReactMethod
  fun crashForTest() {
    // This does nothing in release builds.
    if (BuildConfig.DEBUG) {
      UiThreadUtil.runOnUiThread {
        throw RuntimeException("diagnostics test crash (crashForTest)")
      }
    }
  }

  /**
   * Debug-only: blocks the main thread for 15s to produce an ANR for the
   * ANR diagnostics.
   */
  @ReactMethod
  fun blockMainThreadForTest() {
    if (BuildConfig.DEBUG) {
      UiThreadUtil.runOnUiThread {
        // Fifteen seconds is well past the input-dispatch ANR timeout, so a touch during this
        // sleep produces an ANR.
        Thread.sleep(15_000)
      }
    }
  }

  /**
   * Returns recent logcat output (at most 262144 chars), or "" on failure.
   * When [since] is given it is passed to `-t`, otherwise the line count
   * clamped to 1..1000.
   */
  @ReactMethod
  fun dumpLogcat(lines: Int, currentProcessOnly: Boolean, since: String?, promise: Promise) {
    try {
      val args = mutableListOf("logcat", "-d", "-v", "threadtime")
      if (currentProcessOnly) {
        args.add("--pid")
        args.add(android.os.Process.myPid().toString())
      }
      args.add("-t")
      // A non-empty since is passed to -t as given. Otherwise lines is clamped, e.g. 5000 becomes
      // 1000 and 0 becomes 1.
      if (!since.isNullOrEmpty()) {
        args.add(since)
      } else {
        args.add(lines.coerceIn(1, 1000).toString())
      }
      // stderr is merged, so logcat's own error text ends up in the result.
      val process = ProcessBuilder(args).redirectErrorStream(true).start()
      val output = StringBuilder()
      process.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
        val buffer = CharArray(8192)
        while (output.length < 262144) {
          val read = reader.read(buffer)
          if (read < 0) break
          // The last chunk is cut to fit the cap, e.g. with 260000 chars held and 8192 read, only
          // 2144 are appended.
          output.append(buffer, 0, minOf(read, 262144 - output.length))
        }
      }
      // Reading may stop at the cap before logcat finishes, so the process is killed rather than
      // waited on.
      process.destroy()
      promise.resolve(output.toString())
    } catch (_: Exception) {
      promise.resolve("")
    }
  }

  /**
   * Show a native notification with MessagingStyle (shows message in system heads-up).
   */
  @ReactMethod
  fun showMessageNotification(conversationId: String, title: String, body: String, peerUserId: String?) {
    try {
      val context = reactApplicationContext
      val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

      // Ensure channel with vibration enabled
      val channel = NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_HIGH).apply {
        description = "New message notifications"
        enableVibration(true)
      }
      // Re-creating an existing channel is allowed and cheap. It does not override importance or
      // vibration that the user has since changed.
      nm.createNotificationChannel(channel)

      // Build intent to open conversation in the app.
      val contentIntent = Intent(context, MainActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        putExtra("messageNotification", true)
        putExtra("conversationId", conversationId)
        putExtra("conversationTitle", title)
        putExtra("peerUserId", peerUserId ?: "")
      }
      // The request code is the conversation's hash, so each conversation keeps its own
      // PendingIntent. If two ids share a hash, they share one PendingIntent and the later extras
      // win.
      val contentPI = PendingIntent.getActivity(
        context, conversationId.hashCode(), contentIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )

      // Tag identifies the conversation's notification, so a new message in the
      // same conversation updates it while distinct conversations get their own.
      val tag = "msg-$conversationId"

      // Reuse the message history of the currently shown notification for this
      // conversation, unless it was flagged as generic.
      val previous = runCatching { nm.activeNotifications }.getOrNull()
        ?.find { it.tag == tag }
        ?.notification
      // A notification with this extra set contributes no history. The new message starts a fresh
      // style instead.
      val wasGeneric = previous?.extras?.getBoolean(
        "serendipity.generic", false,
      ) ?: false
      val priorStyle = if (previous != null && !wasGeneric) {
        runCatching { NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(previous) }.getOrNull()
      } else null

      val sender = Person.Builder().setName(title).build()
      // The user appears as the style's own person. Every displayed message's sender is built from
      // the conversation title.
      val messagingStyle = NotificationCompat.MessagingStyle(Person.Builder().setName("You").build())
      // Carry forward the last 7 messages of the existing history, then append
      // the newest message.
      val priorMessages = priorStyle?.messages
      if (priorMessages != null) {
        // At most 7 old messages plus the new one, so the style never holds more than 8.
        for (m in priorMessages.takeLast(7)) {
          // Messages are rebuilt from text, timestamp and person only. Any other data on the old
          // messages is not carried over.
          messagingStyle.addMessage(NotificationCompat.MessagingStyle.Message(m.text, m.timestamp, m.person))
        }
      }
      messagingStyle.addMessage(NotificationCompat.MessagingStyle.Message(body, System.currentTimeMillis(), sender))

      val builder = NotificationCompat.Builder(context, "messages").apply {
        setSmallIcon(R.mipmap.ic_launcher)
        setContentTitle(title)
        setContentText(body)
        setStyle(messagingStyle)
        setPriority(NotificationCompat.PRIORITY_HIGH)
        setCategory(NotificationCompat.CATEGORY_MESSAGE)
        setAutoCancel(true)
        setContentIntent(contentPI)
        setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
        setGroup("messages")
      }

      if (wasGeneric) {
        // When a generic notification is replaced, the update stays silent instead of alerting a
        // second time.
        builder.setOnlyAlertOnce(true)
      }
      val notification = builder.build()

      // The (tag, tag.hashCode()) pair must stay identical to the one in cancelMessageNotification
      // and cancelNativeNotification.
      nm.notify(tag, tag.hashCode(), notification)

      // The summary is posted after the child, so the group already has a member when the summary
      // appears.
      postMessagesGroupSummary(context, nm)
    } catch (e: Exception) {
      android.util.Log.w("CallIntentModule", "showMessageNotification failed", e)
    }
  }

  /**
   * Post the group summary that makes per-conversation message notifications
   * collapse into a single expandable stack. Idempotent (notify with the same id
   * just updates it), so calling it on every message is safe.
   */
  private fun postMessagesGroupSummary(context: Context, nm: NotificationManager) {
    try {
      val contentIntent = Intent(context, MainActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
      }
      // SUMMARY_ID as request code keeps this PendingIntent apart from the per-conversation ones,
      // barring a hash equal to it.
      val contentPI = PendingIntent.getActivity(
        context, SUMMARY_ID, contentIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
      val builder = NotificationCompat.Builder(context, "messages").apply {
        setSmallIcon(R.mipmap.ic_launcher)
        setCategory(NotificationCompat.CATEGORY_MESSAGE)
        setGroup("messages")
        setGroupSummary(true)
        // Only the per-conversation notifications sound or vibrate. The summary itself never
        // alerts.
        setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
        setAutoCancel(true)
        setContentIntent(contentPI)
        setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      }
      val summary = builder.build()
      // The summary's tag starts with "msg-", so the child check in cancelMessageNotification has
      // to exclude it by name.
      nm.notify("msg-summary", SUMMARY_ID, summary)
    } catch (_: Exception) {}
  }

  @ReactMethod
  fun cancelMessageNotification(conversationId: String) {
    try {
      val nm = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      val tag = "msg-$conversationId"
      // Dismiss this conversation's notification.
      nm.cancel(tag, tag.hashCode())

      // If no other per-conversation message tags remain, cancel the group summary
      // too so it doesn't linger as an empty stack.
      val stillHasChildren = nm.activeNotifications.any {
        val t = it.tag ?: return@any false
        // The tag just cancelled is excluded in case the listing still includes it, so it cannot
        // keep the summary alive.
        t.startsWith("msg-") && t != "msg-summary" && t != tag
      }
      if (!stillHasChildren) {
        nm.cancel("msg-summary", SUMMARY_ID)
      }
    } catch (_: Exception) {}
  }

  /**
   * Read and clear the missed call navigation data, if the app was launched
   * from a missed-call notification. Returns conversationId + callerName.
   */
  @ReactMethod
  fun getMissedCallNavigation(promise: Promise) {
    try {
      val activity = currentActivity
      if (activity == null) {
        promise.resolve(null)
        return
      }
      val intent = activity.intent
      if (intent == null || !intent.getBooleanExtra("missedCall", false)) {
        promise.resolve(null)
        return
      }
      val conversationId = intent.getStringExtra("conversationId")
      if (conversationId == null) {
        promise.resolve(null)
        return
      }
      val callerName = intent.getStringExtra("callerName") ?: ""
      // Clear the flag so we don't re-navigate on activity recreation
      intent.putExtra("missedCall", false)

      // Also clear the missed call SharedPreference
      val prefs = reactApplicationContext.getSharedPreferences("missed_call_counts", Context.MODE_PRIVATE)
      // Opening a missed call resets that conversation's count. Other conversations keep theirs.
      prefs.edit().remove(conversationId).apply()

      val result = Arguments.createMap()
      result.putString("conversationId", conversationId)
      result.putString("callerName", callerName)
      promise.resolve(result)
    } catch (_: Exception) {
      promise.resolve(null)
    }
  }

  /**
   * Store auth token and base URL natively.
   */
  @ReactMethod
  fun storeAuthCredentials(token: String, baseUrl: String) {
    try {
      ChatAuthPrefs.get(reactApplicationContext).edit()
        .putString("auth_token", token)
        .putString("api_base_url", baseUrl)
        .commit()
    } catch (_: Exception) {}
  }

  /**
   * Clear stored auth credentials.
   */
  @ReactMethod
  fun clearAuthCredentials() {
    try {
      ChatAuthPrefs.get(reactApplicationContext).edit().clear().commit()
    } catch (_: Exception) {}
  }

  /**
   * Update the native call screen's status text.
   */
  @ReactMethod
  fun updateNativeCallStatus(status: String) {
    CallActivity.updateStatusText(status)
  }

  /**
   * Clear the missed-call SharedPreference count for a specific conversation.
   */
  @ReactMethod
  fun clearMissedCallCount(conversationId: String) {
    try {
      val prefs = reactApplicationContext.getSharedPreferences("missed_call_counts", Context.MODE_PRIVATE)
      prefs.edit().remove(conversationId).apply()
    } catch (_: Exception) {}
  }

  /**
   * Return the current device state as a JSON string. Never returns null —
   * individual values are left out if a specific API fails.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun getDeviceState(): String {
    val out = JSONObject()
    val ctx = reactApplicationContext

    // Battery — level % and charging state.
    try {
      val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
      val pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
      // BatteryManager returns an error value outside 0..100 when capacity is unknown, so
      // battery_pct is then omitted.
      if (pct in 0..100) out.put("battery_pct", pct)
      out.put("charging", bm.isCharging)
    } catch (_: Exception) {}

    // Power saver and, on API 29+, thermal status.
    try {
      val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
      out.put("power_save", pm.isPowerSaveMode)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        out.put("thermal_status", pm.currentThermalStatus)
      }
    } catch (_: Exception) {}

    // Memory pressure — ActivityManager.MemoryInfo.
    try {
      val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      val mi = ActivityManager.MemoryInfo()
      am.getMemoryInfo(mi)
      // Bytes are converted to whole MiB, rounding down, e.g. 3_221_225_472 becomes 3072.
      out.put("avail_mem_mb", mi.availMem / (1024L * 1024L))
      out.put("total_mem_mb", mi.totalMem / (1024L * 1024L))
      out.put("low_memory", mi.lowMemory)
      // Background-restriction flag is API 28+; absence below.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        out.put("background_restricted", am.isBackgroundRestricted)
      }
    } catch (_: Exception) {}

    // Whether battery optimizations are ignored for this app.
    try {
      out.put(
        "ignoring_battery_optimizations",
        CallNotificationHelper.isIgnoringBatteryOptimizations(ctx),
      )
    } catch (_: Exception) {}

    // Network path type — a single label for the active transport.
    try {
      val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val active = cm.activeNetwork
      val caps = cm.getNetworkCapabilities(active)
      // Wi‑Fi is checked first, so a network with both transports reports "wifi". No active
      // network gives "none".
      val token = when {
        caps == null -> "none"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        else -> "other"
      }
      out.put("transport", token)
    } catch (_: Exception) {}

    return out.toString()
  }

  /**
   * Return a device name built from Build.BRAND + Build.MODEL, prefixed with
   * the capitalized brand when MODEL doesn't already start with it.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun getDeviceName(): String {
    val brand = Build.BRAND.replaceFirstChar { it.uppercase() }
    val model = Build.MODEL
    // For BRAND "abc", MODEL "Abc 5" stays "Abc 5" and MODEL "X1" becomes "Abc X1".
    return if (model.startsWith(brand, ignoreCase = true)) model else "$brand $model"
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun isIgnoringBatteryOptimizations(): Boolean {
    return CallNotificationHelper.isIgnoringBatteryOptimizations(reactApplicationContext)
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun isLaunchedFromLockScreen(): Boolean {
    return MainActivity.launchedFromLockScreen
  }

  /**
   * Mark a call as handled (accepted/declined).
   */
  @ReactMethod
  fun markCallHandled(callId: String) {
    CallNotificationHelper.markCallHandled(callId)
  }

  /**
   * Move the task to the background and clear the lock-screen flags.
   */
  @ReactMethod
  fun moveToBackground() {
    try {
      // The flag is cleared before the UI work is posted, so isLaunchedFromLockScreen returns
      // false at once, even if no MainActivity is current.
      MainActivity.launchedFromLockScreen = false
      val activity = currentActivity as? MainActivity
      if (activity != null) {
        activity.runOnUiThread {
          try {
            activity.clearLockScreenFlags()
            activity.moveTaskToBack(true)
          } catch (_: Exception) {}
        }
      }
    } catch (_: Exception) {}
  }

  /**
   * Opens the OEM auto-start settings screen for this device, falling back to
   * the battery-optimization request and then the app's details screen.
   * Resolves true once one of them could be started.
   */
  @ReactMethod
  fun openAutoStartSettings(promise: Promise) {
    try {
      val brand = Build.BRAND.lowercase()
      val mfr = Build.MANUFACTURER.lowercase()
      val intentList = mutableListOf<Intent>()
      // Only the first matching branch runs, so a brand containing several keywords gets one
      // vendor's screens.
      when {
        brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco") || mfr.contains("xiaomi") ->
          intentList += Intent().setComponent(ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
        brand.contains("oppo") || brand.contains("realme") || brand.contains("oneplus") || mfr.contains("oppo") || mfr.contains("realme") || mfr.contains("oneplus") -> {
          intentList += Intent().setComponent(ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"))
          intentList += Intent().setComponent(ComponentName("com.oplus.safecenter", "com.oplus.safecenter.startupapp.StartupAppListActivity"))
          intentList += Intent().setComponent(ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"))
          intentList += Intent().setComponent(ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"))
        }
        brand.contains("vivo") || brand.contains("iqoo") || mfr.contains("vivo") -> {
          intentList += Intent().setComponent(ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"))
          intentList += Intent().setComponent(ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"))
        }
        brand.contains("huawei") || brand.contains("honor") || mfr.contains("huawei") || mfr.contains("honor") -> {
          intentList += Intent().setComponent(ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"))
          intentList += Intent().setComponent(ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"))
        }
        brand.contains("meizu") || mfr.contains("meizu") -> {
          // This screen also needs the package name to open on this app.
          intentList += Intent().setComponent(ComponentName("com.meizu.safe", "com.meizu.safe.security.SHOW_APPSEC"))
            .putExtra("packageName", reactApplicationContext.packageName)
        }
        brand.contains("letv") || brand.contains("leeco") || mfr.contains("letv") || mfr.contains("leeco") -> {
          intentList += Intent().setComponent(ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"))
        }
        brand.contains("asus") || mfr.contains("asus") -> {
          intentList += Intent().setComponent(ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"))
        }
      }
      // The order is OEM screens, then the battery request, then app details. The first one that
      // starts wins, and true means it was opened, not that the user changed anything.
      intentList += batteryExemptionIntent()
      // Always add the app's details settings screen as last resort.
      val detailsIntent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        .setData(android.net.Uri.parse("package:${reactApplicationContext.packageName}"))
      intentList += detailsIntent

      for (intent in intentList) {
        try {
          // The flag is required because these are started from the application context, not an
          // activity.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          reactApplicationContext.startActivity(intent)
          promise.resolve(true)
          return
        } catch (_: Exception) {}
      }
      promise.resolve(false)
    } catch (_: Exception) {
      promise.resolve(false)
    }
  }

  /**
   * Returns the first known manufacturer keyword found in the device's brand
   * or manufacturer, or "" when none matches.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun getAutoStartManufacturer(): String {
    val brand = Build.BRAND.lowercase()
    val mfr = Build.MANUFACTURER.lowercase()
    val known = listOf("xiaomi", "redmi", "poco", "oppo", "realme", "oneplus",
                       "vivo", "iqoo", "huawei", "honor", "samsung", "meizu", "letv", "leeco", "asus")
    // The first keyword in list order wins. "samsung" is recognised here, but
    // openAutoStartSettings has no screen for it and goes straight to the fallbacks.
    return known.firstOrNull { brand.contains(it) || mfr.contains(it) } ?: ""
  }

  /**
   * Ask the system to exempt this package from battery optimizations.
   * Resolves true if the request screen could be started.
   */
  @ReactMethod
  fun requestBatteryOptimizationExemption(promise: Promise) {
    try {
      // The system may refuse this action or have no handler for it, which lands in the catch and
      // resolves false.
      reactApplicationContext.startActivity(
        batteryExemptionIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      )
      promise.resolve(true)
    } catch (e: Exception) {
      android.util.Log.w("CallIntentModule", "battery exemption request failed", e)
      promise.resolve(false)
    }
  }

  /**
   * Builds the "ignore battery optimizations" request intent for this package.
   */
  private fun batteryExemptionIntent(): Intent {
    val ctx = reactApplicationContext
    return Intent(
      android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
    ).setData(android.net.Uri.parse("package:${ctx.packageName}"))
  }
}

package com.renravo

import C0.d_2

import K2.b_2

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * Single source of truth for the auth bearer token + API base URL used by
 * the native side.
 *
 * Encrypted at rest when the Keystore is available. If the Keystore is
 * unavailable on a device, falls back to the plain legacy SharedPreferences
 * file rather than crashing.
 *
 * Migrates any legacy plaintext prefs from the old `chat_auth` file into the
 * encrypted store, then clears them.
 */
object ChatAuthPrefs {
    private const val TAG = "ChatAuthPrefs"
    private const val SECURE_NAME = "chat_auth_secure"
    private const val LEGACY_NAME = "chat_auth"

    /**
     * Volatile so the unlocked read in get sees an instance fully published by another thread.
     */
    @Volatile private var cached: SharedPreferences? = null

    /**
     * The first successful call fixes the store for the life of the process. After a Keystore
     * failure, plain prefs are used until restart, and values already moved into the encrypted
     * file are not visible through them.
     */
    fun get(context: Context): SharedPreferences {
        cached?.let { return it }
        synchronized(this) {
            cached?.let { return it }
            val instance = try {
                val appCtx = context.applicationContext
                val keyBuilder = d_2(appCtx)
                keyBuilder.C()
                val secure = b_2.a(appCtx, SECURE_NAME, keyBuilder.g())
                // Runs before caching, so the first caller already sees migrated values.
                migrateLegacy(appCtx, secure)
                secure
            } catch (e: Exception) {
                Log.w(TAG, "Keystore unavailable, falling back to plain prefs: ${e.message}")
                context.applicationContext.getSharedPreferences(LEGACY_NAME, Context.MODE_PRIVATE)
            }
            cached = instance
            return instance
        }
    }

    /**
     * If anything throws before the clear, the legacy file is kept and migration is tried again in
     * the next process.
     */
    private fun migrateLegacy(context: Context, secure: SharedPreferences) {
        try {
            val legacy = context.getSharedPreferences(LEGACY_NAME, Context.MODE_PRIVATE)
            val token = legacy.getString("auth_token", null)
            val apiUrl = legacy.getString("api_base_url", null)
            // Nothing to move, so neither file is written.
            if (token == null && apiUrl == null) return
            val committed = secure.edit().apply {
                token?.let { putString("auth_token", it) }
                apiUrl?.let { putString("api_base_url", it) }
            }.commit()
            // Cleared only after the encrypted commit has succeeded; otherwise the legacy file is
            // kept for the next process.
            if (!committed) return
            legacy.edit().clear().commit()
            Log.w(TAG, "Migrated legacy chat_auth prefs to encrypted store")
        } catch (e: Exception) {
            Log.w(TAG, "Legacy chat_auth migration failed: ${e.message}")
        }
    }
}

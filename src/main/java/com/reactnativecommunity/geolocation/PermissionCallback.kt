/*
 * Adapts a permission-request result to a React Native Callback. Kind 0 hands the stored objects
 * and the results to GeolocationModule. Any other kind turns the grant codes into one status per
 * permission and resolves a promise with them.
 */
package com.reactnativecommunity.geolocation

import android.content.pm.PackageManager
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.permissions.PermissionsModule
import java.util.ArrayList

/**
 * The three Any? fields change meaning with kind, and each branch casts them to its own types.
 */
class PermissionCallback(
    val kind: Int,
    val permissions: Any?,
    val promise: Any?,
    val result: Any?
) : Callback {
    override fun invoke(vararg results: Any?) {
        when (kind) {
            0 -> invoke0(*results)
            else -> invoke1(*results)
        }
    }

    private fun invoke0(vararg results: Any?) {
        GeolocationModule.a(
            this.permissions as PermissionsModule,
            this.promise as SuccessCallback,
            this.result as ErrorCallback,
            results
        )
    }

    /**
     * Expects the grant codes at index 0 of results and the activity at index 1; the permissions
     * are matched to codes by index.
     */
    private fun invoke1(vararg results: Any?) {
        val nativePermissions = this.permissions as ArrayList<*>
        val promise = this.promise as Promise
        val result: WritableMap = this.result as WritableNativeMap

        val grantResults = results[0] as IntArray
        val activity = results[1] as PermissionAwareActivity
        for ((i, element) in nativePermissions.withIndex()) {
            val nativePermission = element as String
            // A permission without a matching code counts as not granted; for example, the third
            // of three when only two codes came back.
            val grantResult: Int? = if (i in grantResults.indices) grantResults[i] else null
            // A code other than granted gives "denied" when a rationale may still be shown, and
            // "blocked" when it may not.
            val updatedStatus: String? =
                if (grantResult == PackageManager.PERMISSION_GRANTED) "granted" else if (activity.shouldShowRequestPermissionRationale(
                        nativePermission
                    )
                ) "denied" else "blocked"
            result.putString(nativePermission, updatedStatus)
        }
        // Resolves with the map filled in place, one key per permission; a repeated permission
        // keeps the status from its last position.
        promise.resolve(result)
    }
}

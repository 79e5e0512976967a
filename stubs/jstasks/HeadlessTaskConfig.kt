// Stand-in for React Native's HeadlessJsTaskConfig: the task's key, data, timeout, whether it may
// run while the app is in front, and its retry policy.
package jstasks

import com.facebook.react.bridge.WritableMap

class HeadlessTaskConfig(
    val taskKey: String,
    val data: WritableMap,
    val timeout: Long,
    val isAllowedInForeground: Boolean,
    val retryPolicy: DefaultRetryPolicy,
)

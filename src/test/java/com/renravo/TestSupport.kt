/*
 * Gives tests a Promise that records how a native module settled it and lets them block until it
 * does.
 */
package com.renravo

import com.facebook.react.bridge.Promise
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** A JavaScript promise: keeps how the module settled it. */
class RecordingPromise : Promise {
    /**
     * Opens on the first resolve or reject. Until then, await blocks.
     */
    private val settled = CountDownLatch(1)
    var value: Any? = null
    var code: String? = null

    override fun resolve(value: Any?) { this.value = value; settled.countDown() }
    override fun reject(code: String, message: String?) { this.code = code; settled.countDown() }
    /**
     * Every reject overload ends in the two-argument form. A bare throwable is recorded as code
     * E_UNKNOWN.
     */
    override fun reject(code: String, message: String?, throwable: Throwable?) { reject(code, message) }
    override fun reject(throwable: Throwable) { reject("E_UNKNOWN", throwable.message) }

    /**
     * Waits up to 10 seconds and fails with "promise not settled" if nothing came. It returns
     * itself so value or code can be read inline.
     */
    fun await(): RecordingPromise = apply { check(settled.await(10, TimeUnit.SECONDS)) { "promise not settled" } }
}

package com.renravo.call

import android.util.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Base SdpObserver whose success callbacks do nothing and whose failures are only logged.
 * Subclasses override just the steps they act on.
 */
internal open class SdpObserverAdapter : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) { Log.e("SdpObserver", "Create failed: $error") }
    override fun onSetFailure(error: String?) { Log.e("SdpObserver", "Set failed: $error") }
}

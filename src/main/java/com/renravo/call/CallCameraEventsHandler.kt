/*
 * Reacts to camera capturer events for the active call. A disconnect or freeze schedules a capture
 * restart 500 ms later on the service handler. A restart reads the current call state at the
 * moment it runs, restarts capture and asks the service to verify the camera again. When the first
 * frame arrives, it sets a flag and posts a notice that the local video track is ready. Any shared
 * state it reads or changes lives on CallService.
 */
package com.renravo.call

import android.util.Log
import org.webrtc.CameraVideoCapturer

internal class CallCameraEventsHandler(
    private val service: CallService,
) : CameraVideoCapturer.CameraEventsHandler {
    override fun onCameraError(errorDescription: String?) { Log.e("CS_CAMERA", "onCameraError: $errorDescription") }
    override fun onCameraDisconnected() {
        Log.w("CS_CAMERA", "onCameraDisconnected — attempting restart")
        // The 500 ms delay gives the capturer time to settle before stop and start. The state
        // check happens when the restart runs, not now.
        service.handler.postDelayed({ restartCameraOnDisconnect() }, 500)
    }
    override fun onCameraFreezed(errorDescription: String?) {
        Log.w("CS_CAMERA", "onCameraFreezed: $errorDescription — attempting restart")
        service.handler.postDelayed({ restartCameraOnFreeze() }, 500)
    }
    override fun onCameraOpening(cameraName: String?) { Log.e("CS_CAMERA", "onCameraOpening: $cameraName") }
    override fun onFirstFrameAvailable() {
        // The flag is set right away. The listener callback is posted, so the listener hears about
        // the track only on the service handler.
        service.cameraFirstFrameReceived = true
        Log.w("CS_CAMERA", "onFirstFrameAvailable — camera producing frames")
        service.handler.post { notifyLocalVideoTrackReady() }
    }
    override fun onCameraClosed() { Log.w("CS_CAMERA", "onCameraClosed") }

    // Restarts capture only while a call is still active.
    fun restartCameraOnDisconnect() {
        try {
            val info = service.callInfo
            // A call that is gone, ENDED or IDLE skips the restart, so a late camera event cannot
            // reopen the camera after hangup.
            if (info != null && info.state != CallService.CallState.ENDED && info.state != CallService.CallState.IDLE) {
                service.videoCapturer?.stopCapture()
                // Capture restarts at a fixed 1280x720 and 30 fps, whatever settings were used
                // before. Any exception from stop or start is caught below and only logged.
                service.videoCapturer?.startCapture(1280, 720, 30)
                Log.w("CS_CAMERA", "camera restarted after disconnect")
                service.scheduleCameraVerification()
            }
        } catch (e: Exception) {
            Log.e("CS_CAMERA", "camera restart failed: ${e.message}")
        }
    }

    fun restartCameraOnFreeze() {
        try {
            val info = service.callInfo
            if (info != null && info.state != CallService.CallState.ENDED && info.state != CallService.CallState.IDLE) {
                service.videoCapturer?.stopCapture()
                service.videoCapturer?.startCapture(1280, 720, 30)
                Log.w("CS_CAMERA", "camera restarted after freeze")
                service.scheduleCameraVerification()
            }
        } catch (e: Exception) {
            Log.e("CS_CAMERA", "camera restart after freeze failed: ${e.message}")
        }
    }

    fun notifyLocalVideoTrackReady() {
        // If there is no local video track yet, the listener is not called.
        val track = service.localVideoTrack ?: return
        service.listener?.onLocalVideoTrackReady(track)
    }
}

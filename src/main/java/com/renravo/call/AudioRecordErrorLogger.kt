/*
 * Logs audio-capture failures reported by the WebRTC audio device module under the CallService
 * tag. Init and runtime errors are logged as errors, and start errors are logged as warnings with
 * their code.
 */
package com.renravo.call

import android.util.Log
import org.webrtc.audio.JavaAudioDeviceModule

internal class AudioRecordErrorLogger : JavaAudioDeviceModule.AudioRecordErrorCallback {
    override fun onWebRtcAudioRecordInitError(errorMessage: String?) { Log.e("CallService", "AudioRecord INIT error: $errorMessage") }
    override fun onWebRtcAudioRecordStartError(code: JavaAudioDeviceModule.AudioRecordStartErrorCode, errorMessage: String?) { Log.w("CallService", "AudioRecord START error: code=$code msg=$errorMessage") }
    override fun onWebRtcAudioRecordError(errorMessage: String?) { Log.e("CallService", "AudioRecord error: $errorMessage") }
}

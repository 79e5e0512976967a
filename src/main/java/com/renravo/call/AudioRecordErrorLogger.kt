package com.renravo.call

import android.util.Log
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Only logs: init and runtime errors at error level, start errors at warning level. Nothing is
 * retried.
 */
internal class AudioRecordErrorLogger : JavaAudioDeviceModule.AudioRecordErrorCallback {
    override fun onWebRtcAudioRecordInitError(s: String?) { Log.e("CallService", "AudioRecord INIT error: $s") }
    override fun onWebRtcAudioRecordStartError(code: JavaAudioDeviceModule.AudioRecordStartErrorCode, s: String?) { Log.w("CallService", "AudioRecord START error: code=$code msg=$s") }
    override fun onWebRtcAudioRecordError(s: String?) { Log.e("CallService", "AudioRecord error: $s") }
}

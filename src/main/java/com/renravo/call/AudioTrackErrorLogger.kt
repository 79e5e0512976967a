package com.renravo.call

import android.util.Log
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Only logs: init and runtime errors at error level, start errors at warning level. Nothing is
 * retried.
 */
internal class AudioTrackErrorLogger : JavaAudioDeviceModule.AudioTrackErrorCallback {
    override fun onWebRtcAudioTrackError(s: String?) { Log.e("CallService", "AudioTrack error: $s") }
    override fun onWebRtcAudioTrackInitError(s: String?) { Log.e("CallService", "AudioTrack INIT error: $s") }
    override fun onWebRtcAudioTrackStartError(code: JavaAudioDeviceModule.AudioTrackStartErrorCode, s: String?) { Log.w("CallService", "AudioTrack START error: code=$code msg=$s") }
}

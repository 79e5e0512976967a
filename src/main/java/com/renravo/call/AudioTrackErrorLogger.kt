/*
 * Logs audio-playback failures reported by the WebRTC audio device module under the CallService
 * tag. Init and runtime errors are logged as errors, and start errors are logged as warnings with
 * their code.
 */
package com.renravo.call

import android.util.Log
import org.webrtc.audio.JavaAudioDeviceModule

internal class AudioTrackErrorLogger : JavaAudioDeviceModule.AudioTrackErrorCallback {
    override fun onWebRtcAudioTrackError(errorMessage: String?) { Log.e("CallService", "AudioTrack error: $errorMessage") }
    override fun onWebRtcAudioTrackInitError(errorMessage: String?) { Log.e("CallService", "AudioTrack INIT error: $errorMessage") }
    override fun onWebRtcAudioTrackStartError(code: JavaAudioDeviceModule.AudioTrackStartErrorCode, errorMessage: String?) { Log.w("CallService", "AudioTrack START error: code=$code msg=$errorMessage") }
}

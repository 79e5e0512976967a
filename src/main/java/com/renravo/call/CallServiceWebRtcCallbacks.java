/*
 * Adapter that gives CallService one object for two WebRTC callbacks. Stats reports go to a new
 * StatsRunnable's processStatsReport, and recorded audio samples go to onCaptureSamples.
 */
package com.renravo.call;

import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.audio.JavaAudioDeviceModule;

public final class CallServiceWebRtcCallbacks implements JavaAudioDeviceModule.SamplesReadyCallback, RTCStatsCollectorCallback {
    public final CallService service;

    public CallServiceWebRtcCallbacks(CallService service) {
        this.service = service;
    }

    @Override
    public final void onStatsDelivered(RTCStatsReport report) {
        new StatsRunnable(this.service).processStatsReport(report);
    }

    @Override
    public final void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples audioSamples) {
        // Called directly, not posted, so it runs on the thread WebRTC calls back on.
        this.service.onCaptureSamples(audioSamples);
    }
}

package com.renravo.call

import org.webrtc.RTCStatsReport

/**
 * Polls the peer connection for stats, rescheduling itself every STATS_INTERVAL_MS until removed
 * from the handler.
 */
internal class StatsRunnable(private val service: CallService) : Runnable {
    override fun run() {
        // A missing peer connection skips this round, but the next run is still scheduled.
        service.peerConnection?.getStats { report -> processStatsReport(report) }
        service.handler.postDelayed(this, CallService.STATS_INTERVAL_MS)
    }

    fun processStatsReport(report: RTCStatsReport) {
        val sample = service.parseStatsReport(report)
        // Quality updates go to the listener only when parsing yields a sample, while inbound
        // audio is reported every time.
        if (sample != null) {
            service.handler.post {
                service.listener?.onQualityUpdate(sample)
            }
        }
        service.reportInboundAudio(report)
    }
}

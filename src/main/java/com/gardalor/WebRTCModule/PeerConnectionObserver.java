/*
 * Receives PeerConnection events for one connection id and forwards most of them, with this
 * observer and the event payload, to TaskRunner.run as DispatchTask, b_2 or DispatchRunnable
 * tasks, each b_2 task carrying its own leading number. Stream-level add and remove, candidate
 * removal, receiving-state and onTrack events do nothing here. The observer also holds
 * per-connection maps for remote streams, receivers, data channels and transceivers, a video mute
 * monitor, and lookups that search the attached PeerConnection by sender id.
 */
package com.gardalor.WebRTCModule;

import android.util.Log;

import com.facebook.react.modules.core.b_2;

import app.dispatch2.DispatchTask;

import java.util.HashMap;
import java.util.Timer;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;

public final class PeerConnectionObserver implements PeerConnection.Observer {
  /**
   * The constructor does not set this, so it stays null until assigned, and both lookups return
   * null until then.
   */
  public PeerConnection peerConnection;
  public final int peerConnectionId;
  public final WebRTCModule webRTCModule;

  public static final String LOG_TAG = WebRTCModule.TAG;
  public final HashMap remoteStreams;
  public final HashMap receivers;
  public final HashMap dataChannels;
  public final HashMap transceivers;

  /**
   * Built in the constructor with an empty state map, this connection's id and the module.
   */
  public final tracks.VideoTrackMuteMonitor muteTimers;
  public int idCounter = 0;

  /**
   * Synchronized so that concurrent callers get distinct ids. The post-increment returns 0 on the
   * first call, then 1, 2 and so on, and wraps to negative after Integer.MAX_VALUE.
   */
  public final synchronized int nextId() {
    return idCounter++;
  }

  public PeerConnectionObserver(WebRTCModule webRTCModule, int id) {
    this.webRTCModule = webRTCModule;
    this.peerConnectionId = id;
    this.remoteStreams = new HashMap<>();
    this.receivers = new HashMap<>();
    this.dataChannels = new HashMap<>();
    this.transceivers = new HashMap<>();
    tracks.VideoTrackMuteMonitor monitor = new tracks.VideoTrackMuteMonitor();
    monitor.trackStates = new HashMap();
    // A java.util.Timer starts a background thread when it is created, so each observer owns one
    // such thread.
    monitor.timer = new Timer("VideoTrackMutedTimer");
    monitor.peerConnectionId = id;
    monitor.module = webRTCModule;
    this.muteTimers = monitor;
  }

  /**
   * Searches the connection's current senders in order and returns the first whose id equals the
   * argument, or null if none matches.
   */
  public final RtpSender getSender(String id) {
    PeerConnection peerConnection = this.peerConnection;
    if (peerConnection == null) {
      return null;
    }
    for (RtpSender rtpSender : peerConnection.getSenders()) {
      if (rtpSender.id().equals(id)) {
        return rtpSender;
      }
    }
    return null;
  }

  public final RtpTransceiver getTransceiver(String id) {
    PeerConnection peerConnection = this.peerConnection;
    if (peerConnection == null) {
      return null;
    }
    for (RtpTransceiver rtpTransceiver : peerConnection.getTransceivers()) {
      // Transceivers are matched by their sender's id, so the same id string that finds a sender
      // through getSender finds its transceiver here.
      if (rtpTransceiver.getSender().id().equals(id)) {
        return rtpTransceiver;
      }
    }
    return null;
  }

  @Override
  public final void onAddStream(MediaStream mediaStream) {}

  @Override
  public final void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreamArr) {
    Log.d(LOG_TAG, "onAddTrack");
    // The receiver and its stream array travel together in one DispatchTask tagged 24.
    TaskRunner.run(new DispatchTask(24, this, rtpReceiver, mediaStreamArr));
  }

  @Override
  public final void onConnectionChange(PeerConnection.PeerConnectionState peerConnectionState) {
    TaskRunner.run(new b_2(18, this, peerConnectionState));
  }

  @Override
  public final void onDataChannel(DataChannel dataChannel) {
    TaskRunner.run(new b_2(15, this, dataChannel));
  }

  @Override
  public final void onIceCandidate(IceCandidate iceCandidate) {
    Log.d(LOG_TAG, "onIceCandidate");
    TaskRunner.run(new b_2(19, this, iceCandidate));
  }

  @Override
  public final void onIceCandidatesRemoved(IceCandidate[] iceCandidateArr) {}

  @Override
  public final void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
    TaskRunner.run(new b_2(16, this, iceConnectionState));
  }

  @Override
  public final void onIceConnectionReceivingChange(boolean receiving) {}

  @Override
  public final void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
    Log.d(LOG_TAG, "onIceGatheringChange" + iceGatheringState.name());
    TaskRunner.run(new b_2(17, this, iceGatheringState));
  }

  @Override
  public final void onRemoveStream(MediaStream mediaStream) {}

  @Override
  public final void onRemoveTrack(RtpReceiver rtpReceiver) {
    TaskRunner.run(new b_2(14, this, rtpReceiver));
  }

  @Override
  public final void onRenegotiationNeeded() {
    TaskRunner.run(new DispatchRunnable(1, this));
  }

  @Override
  public final void onSignalingChange(PeerConnection.SignalingState signalingState) {
    TaskRunner.run(new b_2(20, this, signalingState));
  }

  @Override
  public final void onTrack(RtpTransceiver rtpTransceiver) {}
}

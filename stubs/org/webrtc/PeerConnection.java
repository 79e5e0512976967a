// Stand-in for WebRTC's PeerConnection. The engine is plain: no network, no media. What callers
// read is real: createOffer/createAnswer write SDP with one m= line per transceiver (a track added
// with addTrack, or an m= line of the remote offer); set descriptions are kept and move the
// signaling state; a remote description adds the remote tracks (onTrack/onAddTrack); added ICE
// candidates are kept; getStats reports the transceivers and candidates the connection holds.
// Every observer is called back synchronously on the calling thread, so tests stay deterministic.
// Stand-in only: `observer` (the observer the factory was given, through which a test plays the
// engine's ICE events) and reportFromNetwork (stats the remote side would send over RTCP).
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PeerConnection {
  public enum IceGatheringState {
    NEW,
    GATHERING,
    COMPLETE
  }

  public enum IceConnectionState {
    NEW,
    CHECKING,
    CONNECTED,
    COMPLETED,
    FAILED,
    DISCONNECTED,
    CLOSED
  }

  public enum PeerConnectionState {
    NEW,
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    FAILED,
    CLOSED
  }

  public enum SignalingState {
    STABLE,
    HAVE_LOCAL_OFFER,
    HAVE_LOCAL_PRANSWER,
    HAVE_REMOTE_OFFER,
    HAVE_REMOTE_PRANSWER,
    CLOSED
  }

  public enum SdpSemantics {
    PLAN_B,
    UNIFIED_PLAN
  }

  public enum ContinualGatheringPolicy {
    GATHER_ONCE,
    GATHER_CONTINUALLY
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    default void onConnectionChange(PeerConnectionState newState) {}

    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

    default void onRemoveTrack(RtpReceiver receiver) {}

    default void onTrack(RtpTransceiver transceiver) {}
  }

  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(String url) {
      return new Builder(Collections.singletonList(url));
    }

    public static Builder builder(List<String> urls) {
      return new Builder(urls);
    }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      private Builder(List<String> urls) {
        if (urls == null || urls.isEmpty()) {
          throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
        }
        this.urls = urls;
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(urls, username, password);
      }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
    public int iceCandidatePoolSize;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  /** Stand-in only: the observer given to the factory (see the file comment). */
  public final Observer observer;

  final RTCConfiguration configuration;
  private final List<RtpTransceiver> transceivers = new ArrayList<>();
  private final List<IceCandidate> remoteCandidates = new ArrayList<>();
  private final Map<String, RTCStats> networkStats = new LinkedHashMap<>();
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private SignalingState signalingState = SignalingState.STABLE;
  private final String sessionId = Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits()));
  private String iceUfrag = newIceToken(4);
  private String icePwd = newIceToken(24);
  private int sdpVersion = 1;
  private boolean audioRecording = true;
  private boolean closed;
  private int nextId;

  PeerConnection(RTCConfiguration configuration, Observer observer) {
    this.configuration = configuration;
    this.observer = observer;
  }

  private static String newIceToken(int length) {
    return UUID.randomUUID().toString().replace("-", "").substring(0, length);
  }

  public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    // A closed connection still takes tracks here; WebRTC's addTrack throws an
    // IllegalStateException once the connection is closed.
    if (track == null) throw new NullPointerException("No MediaStreamTrack specified in addTrack.");
    for (RtpTransceiver t : transceivers) {
      if (t.getSender().track() == track) {
        throw new IllegalStateException("C++ addTrack failed: Sender already exists for track");
      }
    }
    // As in Unified Plan, a transceiver the remote offer made that has never sent takes the track.
    for (RtpTransceiver t : transceivers) {
      if (t.getMediaType() == track.mediaType() && t.getSender().track() == null && t.mid != null) {
        t.getSender().setTrack(track, false);
        t.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
        return t.getSender();
      }
    }
    RtpTransceiver transceiver = newTransceiver(track.mediaType(), track, RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
    return transceiver.getSender();
  }

  private RtpTransceiver newTransceiver(
      MediaStreamTrack.MediaType type, MediaStreamTrack track, RtpTransceiver.RtpTransceiverDirection direction) {
    String n = Integer.toString(nextId++);
    MediaStreamTrack remote =
        type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? new VideoTrack("remote-video" + n) : new AudioTrack("remote-audio" + n);
    RtpTransceiver transceiver =
        new RtpTransceiver(type, new RtpSender("sender" + n, track), new RtpReceiver("receiver" + n, remote), direction);
    transceivers.add(transceiver);
    return transceiver;
  }

  public List<RtpTransceiver> getTransceivers() {
    return new ArrayList<>(transceivers);
  }

  public List<RtpSender> getSenders() {
    List<RtpSender> senders = new ArrayList<>();
    for (RtpTransceiver t : transceivers) senders.add(t.getSender());
    return senders;
  }

  public List<RtpReceiver> getReceivers() {
    List<RtpReceiver> receivers = new ArrayList<>();
    for (RtpTransceiver t : transceivers) receivers.add(t.getReceiver());
    return receivers;
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (closed) {
      sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
      return;
    }
    // Only the mandatory IceRestart key is read; WebRTC also honours OfferToReceiveAudio and
    // OfferToReceiveVideo, which add receive-only transceivers.
    if ("true".equals(constraints == null ? null : constraints.find("IceRestart"))) {
      iceUfrag = newIceToken(4);
      icePwd = newIceToken(24);
    }
    int index = 0;
    for (RtpTransceiver t : transceivers) {
      // Mids are set on the transceivers when the offer is created; in WebRTC a transceiver's mid
      // stays null until a description carrying it is applied.
      if (t.mid == null) t.mid = Integer.toString(index);
      index++;
    }
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, writeSdp()));
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
      sdpObserver.onCreateFailure(
          "CreateAnswer called when PeerConnection is in a wrong state. State: " + signalingState);
      return;
    }
    // Each section keeps its transceiver's own direction instead of intersecting it with the
    // offer's, so a recvonly offer gets a recvonly answer where WebRTC answers inactive or
    // sendonly.
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, writeSdp()));
  }

  private String writeSdp() {
    StringBuilder sdp = new StringBuilder();
    sdp.append("v=0\r\n");
    sdp.append("o=- ").append(sessionId).append(' ').append(sdpVersion++).append(" IN IP4 127.0.0.1\r\n");
    sdp.append("s=-\r\nt=0 0\r\n");
    StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
    for (RtpTransceiver t : transceivers) if (t.mid != null) bundle.append(' ').append(t.mid);
    sdp.append(bundle).append("\r\n");
    for (RtpTransceiver t : transceivers) {
      if (t.mid == null) continue;
      boolean video = t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
      // One codec per section and no DTLS fingerprint or setup line, unlike WebRTC's SDP, which
      // lists every supported codec.
      sdp.append(video ? "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" : "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n");
      sdp.append("c=IN IP4 0.0.0.0\r\n");
      sdp.append("a=ice-ufrag:").append(iceUfrag).append("\r\n");
      sdp.append("a=ice-pwd:").append(icePwd).append("\r\n");
      sdp.append("a=mid:").append(t.mid).append("\r\n");
      sdp.append("a=").append(t.getDirection().sdpAttribute()).append("\r\n");
      MediaStreamTrack track = t.getSender().track();
      // Always stream0, whatever ids addTrack got; WebRTC writes the given stream ids.
      if (track != null) sdp.append("a=msid:stream0 ").append(track.id()).append("\r\n");
      sdp.append(video ? "a=rtpmap:96 VP8/90000\r\n" : "a=rtpmap:111 opus/48000/2\r\n");
    }
    return sdp.toString();
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    SignalingState next;
    if (sdp.type == SessionDescription.Type.OFFER
        && (signalingState == SignalingState.STABLE || signalingState == SignalingState.HAVE_LOCAL_OFFER)) {
      next = SignalingState.HAVE_LOCAL_OFFER;
    } else if (sdp.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_REMOTE_OFFER) {
      next = SignalingState.STABLE;
    } else {
      sdpObserver.onSetFailure(
          "Failed to set local " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState);
      return;
    }
    localDescription = sdp;
    setSignalingState(next);
    sdpObserver.onSetSuccess();
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    SignalingState next;
    if (sdp.type == SessionDescription.Type.OFFER
        && (signalingState == SignalingState.STABLE || signalingState == SignalingState.HAVE_REMOTE_OFFER)) {
      next = SignalingState.HAVE_REMOTE_OFFER;
    } else if (sdp.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_LOCAL_OFFER) {
      next = SignalingState.STABLE;
    } else {
      sdpObserver.onSetFailure(
          "Failed to set remote " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState);
      return;
    }
    List<String[]> mediaSections = readMediaSections(sdp.description);
    if (mediaSections.isEmpty()) {
      sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " sdp: no m= line");
      return;
    }
    remoteDescription = sdp;
    List<RtpTransceiver> added = new ArrayList<>();
    for (int i = 0; i < mediaSections.size(); i++) {
      String[] section = mediaSections.get(i);
      RtpTransceiver t = transceiverForMid(section[1]);
      // The port is not read, so a rejected section with port 0 still gets a transceiver; WebRTC
      // treats it as rejected.
      if (t == null && sdp.type == SessionDescription.Type.OFFER) {
        MediaStreamTrack.MediaType type =
            "video".equals(section[0]) ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
        t = newTransceiver(type, null, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
        t.mid = section[1];
      }
      boolean remoteSends = "sendrecv".equals(section[2]) || "sendonly".equals(section[2]);
      // A transceiver is announced at most once and never withdrawn: onRemoveTrack never fires
      // here, where WebRTC fires it once the remote stops sending.
      if (t != null && remoteSends && !t.remoteTrackAnnounced) {
        t.remoteTrackAnnounced = true;
        added.add(t);
      }
    }
    setSignalingState(next);
    for (RtpTransceiver t : added) {
      observer.onTrack(t);
      // Always stream0, whatever a=msid the remote sent; WebRTC builds the streams from those ids.
      observer.onAddTrack(t.getReceiver(), new MediaStream[] {new MediaStream("stream0")});
    }
    sdpObserver.onSetSuccess();
  }

  /** Each m= section as {kind, mid, direction}; mid defaults to the section's index. */
  private static List<String[]> readMediaSections(String description) {
    List<String[]> sections = new ArrayList<>();
    String[] current = null;
    for (String raw : description.split("\n")) {
      String line = raw.trim();
      if (line.startsWith("m=")) {
        String kind = line.substring(2).split(" ")[0];
        current = new String[] {kind, Integer.toString(sections.size()), "sendrecv"};
        sections.add(current);
      } else if (current != null && line.startsWith("a=mid:")) {
        current[1] = line.substring(6);
      } else if (current != null
          && (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive"))) {
        current[2] = line.substring(2);
      }
    }
    return sections;
  }

  private RtpTransceiver transceiverForMid(String mid) {
    for (RtpTransceiver t : transceivers) {
      if (mid.equals(t.mid)) return t;
    }
    return null;
  }

  private void setSignalingState(SignalingState next) {
    if (next == signalingState) return;
    signalingState = next;
    observer.onSignalingChange(next);
  }

  public SessionDescription getLocalDescription() {
    return localDescription;
  }

  public SessionDescription getRemoteDescription() {
    return remoteDescription;
  }

  public SignalingState signalingState() {
    return signalingState;
  }

  public boolean addIceCandidate(IceCandidate candidate) {
    // Any candidate is kept once a remote description exists; WebRTC also refuses one that does
    // not parse or matches no media section.
    if (remoteDescription == null || closed) return false;
    remoteCandidates.add(candidate);
    return true;
  }

  public void setAudioRecording(boolean recording) {
    audioRecording = recording;
  }

  /** Stand-in only: an entry the remote side reports (see the file comment); same id replaces. */
  public void reportFromNetwork(RTCStats stats) {
    networkStats.put(stats.getId(), stats);
  }

  public void getStats(RTCStatsCollectorCallback callback) {
    // All counters are zero and only these entry types appear; WebRTC's report also carries
    // transport, codec, candidate-pair and local-candidate entries with live counts.
    long now = System.currentTimeMillis() * 1000L;
    Map<String, RTCStats> report = new LinkedHashMap<>();
    Map<String, Object> pc = new LinkedHashMap<>();
    pc.put("dataChannelsOpened", 0L);
    report.put("P", new RTCStats(now, "peer-connection", "P", pc));
    for (RtpTransceiver t : transceivers) {
      String kind = t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? "video" : "audio";
      MediaStreamTrack sent = t.getSender().track();
      if (sent != null && localDescription != null) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("kind", kind);
        out.put("mid", t.mid);
        out.put("packetsSent", 0L);
        out.put("bytesSent", 0L);
        out.put("active", sent.enabled() && (kind.equals("video") || audioRecording));
        report.put("OT" + t.mid, new RTCStats(now, "outbound-rtp", "OT" + t.mid, out));
      }
      if (t.remoteTrackAnnounced) {
        Map<String, Object> in = new LinkedHashMap<>();
        in.put("kind", kind);
        in.put("mid", t.mid);
        in.put("packetsReceived", 0L);
        in.put("packetsLost", 0L);
        in.put("bytesReceived", 0L);
        in.put("jitter", 0.0);
        report.put("IT" + t.mid, new RTCStats(now, "inbound-rtp", "IT" + t.mid, in));
      }
    }
    for (int i = 0; i < remoteCandidates.size(); i++) {
      IceCandidate c = remoteCandidates.get(i);
      Map<String, Object> members = new LinkedHashMap<>();
      String[] fields = c.sdp.replace("candidate:", "").split(" ");
      if (fields.length >= 8) {
        members.put("protocol", fields[2]);
        members.put("address", fields[4]);
        members.put("port", Long.parseLong(fields[5]));
        members.put("candidateType", fields[7]);
      }
      members.put("sdpMid", c.sdpMid);
      report.put("RI" + i, new RTCStats(now, "remote-candidate", "RI" + i, members));
    }
    report.putAll(networkStats);
    callback.onStatsDelivered(new RTCStatsReport(now, report));
  }

  public void close() {
    if (closed) return;
    closed = true;
    setSignalingState(SignalingState.CLOSED);
  }

  public void dispose() {
    // Only closes; WebRTC's dispose also disposes the senders, receivers and transceivers and
    // frees the native connection.
    close();
  }
}

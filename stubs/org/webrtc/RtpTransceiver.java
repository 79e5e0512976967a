// Stand-in for WebRTC's RtpTransceiver: one m-line's sender, receiver and direction.
package org.webrtc;

public class RtpTransceiver {
  public enum RtpTransceiverDirection {
    SEND_RECV,
    SEND_ONLY,
    RECV_ONLY,
    INACTIVE,
    STOPPED;

    String sdpAttribute() {
      switch (this) {
        case SEND_RECV:
          return "sendrecv";
        case SEND_ONLY:
          return "sendonly";
        case RECV_ONLY:
          return "recvonly";
        default:
          return "inactive";
      }
    }
  }

  private final MediaStreamTrack.MediaType mediaType;
  private final RtpSender sender;
  private final RtpReceiver receiver;
  private RtpTransceiverDirection direction;
  String mid;
  boolean remoteTrackAnnounced;

  RtpTransceiver(
      MediaStreamTrack.MediaType mediaType,
      RtpSender sender,
      RtpReceiver receiver,
      RtpTransceiverDirection direction) {
    this.mediaType = mediaType;
    this.sender = sender;
    this.receiver = receiver;
    this.direction = direction;
  }

  public String getMid() {
    return mid;
  }

  public MediaStreamTrack.MediaType getMediaType() {
    return mediaType;
  }

  public RtpSender getSender() {
    return sender;
  }

  public RtpReceiver getReceiver() {
    return receiver;
  }

  public RtpTransceiverDirection getDirection() {
    return direction;
  }

  /**
   * This stores any direction, STOPPED included, and always reports success, while WebRTC's
   * transceiver passes the request to the native engine, which can return false.
   */
  public boolean setDirection(RtpTransceiverDirection direction) {
    this.direction = direction;
    return true;
  }
}

// Stand-in for WebRTC's PeerConnection (type only here).
package org.webrtc;

public class PeerConnection {}

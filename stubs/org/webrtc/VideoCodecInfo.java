// Stand-in for WebRTC's VideoCodecInfo.
package org.webrtc;

public class VideoCodecInfo {}

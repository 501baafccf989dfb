// Stand-in for WebRTC's RtpReceiver: the receiving side of a remote track.
package org.webrtc;

public class RtpReceiver {
}

// Stand-in for WebRTC's MediaConstraints: the (here always empty) constraints of a source or an answer.
package org.webrtc;

public class MediaConstraints {
}

// Stand-in for WebRTC's MediaStreamTrack: the common base of audio and video tracks.
package org.webrtc;

public abstract class MediaStreamTrack {

    private final String id;

    MediaStreamTrack(String id) {
        this.id = id;
    }
}

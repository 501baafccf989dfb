// Stand-in for WebRTC's AudioTrack: a track over an audio source.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {

    private final AudioSource source;

    AudioTrack(String id, AudioSource source) {
        super(id);
        this.source = source;
    }
}

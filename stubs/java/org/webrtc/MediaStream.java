// Stand-in for WebRTC's MediaStream: a labelled group of tracks.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {

    public final List<MediaStreamTrack> tracks = new ArrayList<>();
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public boolean addTrack(MediaStreamTrack track) {
        return tracks.add(track);
    }
}

// Stand-in for WebRTC's VideoSource: takes a capturer's frames, adapts them to the output format and passes them to its tracks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {

    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private final CapturerObserver capturerObserver = this::onFrameCaptured;
    private int adaptWidth;
    private int adaptHeight;

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    // The size applies to landscape and portrait frames alike. Frames pass at the camera's own rate,
    // so fps is not enforced here.
    public void adaptOutputFormat(int width, int height, int fps) {
        adaptWidth = width;
        adaptHeight = height;
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    private void onFrameCaptured(VideoFrame frame) {
        VideoFrame out = frame;
        if (adaptWidth > 0 && adaptHeight > 0 && frame.getBuffer() instanceof NV21Buffer) {
            int frameWidth = frame.getBuffer().getWidth();
            int frameHeight = frame.getBuffer().getHeight();
            int maxWidth = adaptWidth;
            int maxHeight = adaptHeight;
            if ((frameWidth < frameHeight) != (maxWidth < maxHeight)) {
                maxWidth = adaptHeight;
                maxHeight = adaptWidth;
            }
            double scale = Math.min(1.0, Math.min((double) maxWidth / frameWidth, (double) maxHeight / frameHeight));
            int width = (int) (frameWidth * scale) & ~1;
            int height = (int) (frameHeight * scale) & ~1;
            if (width != frameWidth || height != frameHeight) {
                out = new VideoFrame(((NV21Buffer) frame.getBuffer()).scale(width, height), frame.getRotation(), frame.getTimestampNs());
            }
        }
        for (VideoTrack track : tracks) {
            track.deliver(out);
        }
    }
}

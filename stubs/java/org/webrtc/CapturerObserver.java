// Stand-in for WebRTC's CapturerObserver: where a capturer hands its frames.
package org.webrtc;

public interface CapturerObserver {

    void onFrameCaptured(VideoFrame frame);
}

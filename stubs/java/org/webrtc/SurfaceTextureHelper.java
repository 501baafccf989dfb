// Stand-in for WebRTC's SurfaceTextureHelper: the capture thread's helper (frames here are NV21 buffers, so it holds nothing).
package org.webrtc;

public class SurfaceTextureHelper {

    private SurfaceTextureHelper() {
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }
}

// Stand-in for WebRTC's CameraCapturer: runs one camera session at a time (held in currentSession) for a named camera.
package org.webrtc;

import android.content.Context;

abstract class CameraCapturer implements CameraVideoCapturer {

    private final String cameraName;
    private final CameraEventsHandler eventsHandler;
    private CapturerObserver capturerObserver;
    private Camera1Session currentSession;

    CameraCapturer(String cameraName, CameraEventsHandler eventsHandler) {
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
    }

    abstract Camera1Session createSession(String cameraName, int width, int height, int framerate,
            CameraEventsHandler eventsHandler, CapturerObserver capturerObserver);

    /**
     * Only the observer is kept; the texture helper and context go unused, since frames arrive as
     * byte arrays.
     */
    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        eventsHandler.onCameraOpening(cameraName);
        try {
            currentSession = createSession(cameraName, width, height, framerate, eventsHandler, capturerObserver);
        } catch (RuntimeException e) {
            eventsHandler.onCameraError(e.getMessage());
        }
    }

    @Override
    public void stopCapture() {
        if (currentSession != null) {
            currentSession.stop();
            currentSession = null;
            eventsHandler.onCameraClosed();
        }
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}

// Stand-in for WebRTC's Camera1Capturer: a camera capturer over android.hardware.Camera.
package org.webrtc;

public class Camera1Capturer extends CameraCapturer {

    public Camera1Capturer(String cameraName, CameraEventsHandler eventsHandler) {
        super(cameraName, eventsHandler);
    }

    /**
     * The framerate is ignored, so the camera runs at its default rate.
     */
    @Override
    Camera1Session createSession(String cameraName, int width, int height, int framerate,
            CameraEventsHandler eventsHandler, CapturerObserver capturerObserver) {
        return new Camera1Session(Camera1Enumerator.cameraIndex(cameraName), width, height, eventsHandler, capturerObserver);
    }
}

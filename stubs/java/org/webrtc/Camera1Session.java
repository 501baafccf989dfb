// Stand-in for WebRTC's Camera1Session: one open android.hardware.Camera whose preview frames (NV21) go to the capturer observer.
package org.webrtc;

import android.hardware.Camera;
import android.os.SystemClock;

class Camera1Session {

    private final Camera camera;
    private boolean firstFrameReported;

    Camera1Session(int cameraId, int width, int height, CameraVideoCapturer.CameraEventsHandler eventsHandler,
            CapturerObserver capturerObserver) {
        camera = Camera.open(cameraId);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // The rotation is the sensor's fixed orientation; WebRTC's session also takes the device's
        // current rotation into account.
        final int rotation = info.orientation;

        // The supported preview size closest to the one asked for.
        Camera.Parameters params = camera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            if (best == null || Math.abs(size.width - width) + Math.abs(size.height - height)
                    < Math.abs(best.width - width) + Math.abs(best.height - height)) {
                best = size;
            }
        }
        if (best != null) {
            params.setPreviewSize(best.width, best.height);
            camera.setParameters(params);
        }
        final Camera.Size previewSize = camera.getParameters().getPreviewSize();

        camera.setPreviewCallback((data, cam) -> {
            if (!firstFrameReported) {
                firstFrameReported = true;
                eventsHandler.onFirstFrameAvailable();
            }
            capturerObserver.onFrameCaptured(new VideoFrame(
                    new NV21Buffer(data, previewSize.width, previewSize.height), rotation, SystemClock.elapsedRealtimeNanos()));
        });
        camera.startPreview();
    }

    void stop() {
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
    }
}

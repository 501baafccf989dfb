/*
 * Shows a live camera preview on this SurfaceView. The constructor registers the view as its own
 * surface callback, so the surface's lifecycle decides when the preview is attached and started. A
 * size or format change stops the preview and runs the same attach-and-start path again. A
 * destroyed surface is left alone, because the camera belongs to whoever passed it in.
 */
package com.zalnomex.pixemapp;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the preview of a camera. The activity owns the camera and releases it.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraPreview";
    private final Camera mCamera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        // Without this registration none of the surface callbacks below would run, and the preview
        // would never start.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The preview display must be bound before startPreview. A failure here is only
            // logged, so the view stays blank and the caller is not told.
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // With no surface yet there is nothing to bind, so the preview is left as it is.
        if (holder.getSurface() == null) {
            return;
        }
        try {
            mCamera.stopPreview();
        } catch (RuntimeException e) {
            // the preview was not running
        }
        // Reuses surfaceCreated to bind the changed surface and restart the preview. The new width
        // and height are not passed to the camera.
        surfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // the activity releases the camera
    }
}

// Stand-in for yasea's SrsPublisher: opens the camera on the view, and reports publish and record events (no encoding, no network).
package net.ossrs.yasea;

import android.hardware.Camera;
import android.util.Log;

import com.github.faucamp.simplertmp.RtmpHandler;

import java.io.File;
import java.io.IOException;

public class SrsPublisher {

    private static final String TAG = "SrsPublisher";

    private final SrsCameraView mCameraView;
    private SrsEncodeHandler mEncodeHandler;
    private RtmpHandler mRtmpHandler;
    private SrsRecordHandler mRecordHandler;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mOutputWidth;
    private int mOutputHeight;
    private boolean mSDMode;
    private int mScreenOrientation;
    private Camera mCamera;
    private String mUrl;
    private String mRecordPath;

    public SrsPublisher(SrsCameraView view) {
        mCameraView = view;
    }

    public void setEncodeHandler(SrsEncodeHandler handler) {
        mEncodeHandler = handler;
    }

    public void setRtmpHandler(RtmpHandler handler) {
        mRtmpHandler = handler;
    }

    public void setRecordHandler(SrsRecordHandler handler) {
        mRecordHandler = handler;
    }

    public void setPreviewResolution(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    /**
     * The output size, SD mode and orientation are only stored, as nothing is encoded.
     */
    public void setOutputResolution(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    public void setVideoSDMode() {
        mSDMode = true;
    }

    public void setScreenOrientation(int orientation) {
        mScreenOrientation = orientation;
    }

    public void startCamera() {
        if (mCamera != null) {
            return;
        }
        mCamera = Camera.open();
        Camera.Parameters params = mCamera.getParameters();
        params.setPreviewSize(mPreviewWidth, mPreviewHeight);
        mCamera.setParameters(params);
        try {
            mCamera.setPreviewDisplay(mCameraView.getHolder());
        } catch (IOException e) {
            Log.e(TAG, "startCamera: " + e.getMessage());
        }
        mCamera.startPreview();
    }

    public Camera getCamera() {
        return mCamera;
    }

    public void stopCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Reports connecting then connected without any network or encoding, so it never fails; yasea
     * connects over RTMP and streams the encoded camera.
     */
    public void startPublish(String rtmpUrl) {
        mUrl = rtmpUrl;
        mRtmpHandler.notifyRtmpConnecting("Connecting to " + rtmpUrl);
        mRtmpHandler.notifyRtmpConnected("Connected to " + rtmpUrl);
    }

    public void stopPublish() {
        if (mUrl == null) {
            return;
        }
        stopRecord();
        mUrl = null;
        mRtmpHandler.notifyRtmpStopped();
        mRtmpHandler.notifyRtmpDisconnected();
    }

    /**
     * Only creates an empty file where yasea writes the recording.
     */
    public void startRecord(String recPath) {
        try {
            new File(recPath).createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "startRecord: " + e.getMessage());
            return;
        }
        mRecordPath = recPath;
        mRecordHandler.notifyRecordStarted(recPath);
    }

    public void stopRecord() {
        if (mRecordPath != null) {
            mRecordHandler.notifyRecordFinished(mRecordPath);
            mRecordPath = null;
        }
    }
}

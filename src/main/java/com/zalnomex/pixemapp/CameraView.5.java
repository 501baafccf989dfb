package com.zalnomex.pixemapp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.github.faucamp.simplertmp.RtmpHandler;
import com.zalnomex.pixemapp.social.SocialDelegate;
import com.zalnomex.pixemapp.social.SocialUrlDelegate;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.ossrs.yasea.SrsEncodeHandler;
import net.ossrs.yasea.SrsPublisher;
import net.ossrs.yasea.SrsRecordHandler;
import org.webrtc.Camera1Capturer;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;

public class CameraView extends AppCompatActivity implements
		RtmpHandler.RtmpListener, SrsRecordHandler.SrsRecordListener, SrsEncodeHandler.SrsEncodeListener, SignalingClient.SignalingInterface, SocialDelegate, SocialUrlDelegate
{

	private static final String TAG = CameraView.class.getSimpleName();

	/**
	 * Resolution name mapped to its "width", "height" and "bitrate" values.
	 */
	private static final Map<String, Map<String, Long>> resolutionMap = createResolutionMap();

	TextView llCallIndicatorTextView;
	PeerConnection localPeer;
	private SurfaceViewRenderer localVideoView;
	Runnable mAutoZoomRunnable;
	private ConstraintLayout mLiveLessonPaneLayout;
	private ConstraintLayout mLivePaneLayout;
	private MediaRecorder mMediaRecorder;
	private TextView mRecTextView;
	private SeekBar mSeekBarZoom;
	private SeekBar mSeekFrame;
	private ScrollView mSettingsLinearLayout;
	private TextView mTextViewFrame;
	private TextView mTextViewZoom;
	private ImageView mVideoThumbnailImageView;
	SimpleLogger simpleLogger;
	VideoCapturer videoCapturerAndroid;

	public Camera mCamera = null;
	public CameraPreview mPreview = null;

	private boolean isRecording = false;

	private final Handler mHandler = new Handler();
	private final Handler mCameraHandler = new Handler();

	private VideoStorageUtil vsu;

	// Live Lesson
	private VideoFileRendererB vfer;

	private BluetoothGatt mBluetoothGatt = null;
	private BluetoothGatt currentGatt = null;
	private BluetoothGattCharacteristic currentCharacteristic = null;

	private double bleDist = 0;
	private boolean bleRec = false;

	/**
	 * Auto zoom frame size in metres, in the 2..40 range that setCurrentFrame produces.
	 */
	private double mCurrentFrame = 8;

	private int mCurrentOrientation = 0;

	private long recStartTime = 0;

	private boolean mIsInBackground = false;

	private String mCurrentResolution = "FULL HD";
	private String mCurrentUnit = "m";

	// Yasea
	private SrsPublisher mPublisher;
	private File mCurrentFile;

	// Highest zoom index that auto zoom may use.
	private int mCurrentZoomLimitIdx = 1000;

	private boolean isPublishing = false;
	private boolean isPublishingReadyRec = false;
	private boolean isStreamingActive = false;

	private boolean recordFromYasea = false;

	private final BroadcastReceiver mReceiver;

	boolean hasStartedBle;

	private final SignalingClient sClient;
	private final VideoFileRendererB.VFRRecordHandler mVFRRecordHandler;

	/**
	 * Two lowercase hex digits per byte. Negative bytes print unsigned, so (byte) 0xFF gives "ff".
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder result = new StringBuilder();
		for (byte byt : bytes) result.append(String.format("%02x", byt));
		return result.toString();
	}

	@Override
	public void onBackPressed()
	{
		// Closes the open pane in the order settings, live, live lesson. Default back handling
		// runs only when none is visible.
		if (mSettingsLinearLayout.getVisibility() == View.VISIBLE)
			closeSettingsMenu();
		else if (mLivePaneLayout.getVisibility() == View.VISIBLE)
			closeLivePane();
		else if (mLiveLessonPaneLayout.getVisibility() == View.VISIBLE)
			closeLiveLessonPane();
		else
			super.onBackPressed();
	}

	private void setCurrentFrame(double autoZoomSeekBarProgress)
	{
		// Maps seek bar progress 0..100 linearly onto a frame size of 40 down to 2 m. For example,
		// progress 50 gives 21 m, shown as 69 ft when the unit is feet.
		mCurrentFrame = -38 * autoZoomSeekBarProgress / 100 + 40;
		float d = (float) mCurrentFrame;
		if (mCurrentUnit.contains("ft"))
			d *= (float) 3.28084; // m2ft
		mTextViewFrame.setText(String.format(Locale.getDefault(),"Auto Zoom Frame Size : %.0f ", d) + mCurrentUnit);
		mSeekFrame.setProgress((int) autoZoomSeekBarProgress);
	}

	private void setLastVideoThumbnail()
	{
		mVideoThumbnailImageView.setImageBitmap(vsu.getLastVideoThumbnail());
	}

	private void setupZoomLevels()
	{
		if (mCamera == null)
			return;

		// lock reclaims the camera in case it was unlocked for MediaRecorder.
		mCamera.lock();

		Camera.Parameters params = mCamera.getParameters();

		mSeekBarZoom.setMax(params.getMaxZoom());
		mSeekBarZoom.setProgress(0);
		mTextViewZoom.setText(String.format(Locale.getDefault(),"%s : x%.1f", "Manual Zoom", 1.0d));
	}

	/**
	 * Current zoom as a multiplier, 1 when there is no camera.
	 */
	private double getZoomLevel()
	{
		if (mCamera == null)
			return 1;
		try {
			mCamera.lock();
			Camera.Parameters p = mCamera.getParameters();
			if (p == null)
				return 1;
			// Zoom ratios are in hundredths, so 150 means 1.5x. Any failure falls back to 1.
			double ret = (double) p.getZoomRatios().get(p.getZoom()) / 100;
			return ret;
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		return 1;
	}

	private void setZoomProgress(int p)
	{
		Camera.Parameters params;
		if (mCamera == null)
			return;
		try {
			mCamera.lock();
			params = mCamera.getParameters();

			params.setZoom(p);
			mCamera.setParameters(params);

			mTextViewZoom.setText(String.format(Locale.getDefault(),"%s : x%.1f", "Manual Zoom", getZoomLevel()));
			mSeekBarZoom.setProgress(p);
		} catch (Exception e) {
			simpleLogger.insertLog("Exception - zoom", "error on setZoomProgress");
		}
	}

	private boolean logFOV = false;

	private void getZoom(double targetSquareSize)
	{
		if (mCamera == null)
			return;
		try {
			double K = 2.0;

			mCamera.lock();

			Camera.Parameters params = mCamera.getParameters();

			if (!params.isZoomSupported())
				simpleLogger.insertLog("Zoom", "Zoom is not supported");

			int maxZoom = params.getMaxZoom();

			double horizontalFov = params.getHorizontalViewAngle();
			// A negative view angle is treated as unknown and replaced by 65°. logFOV limits
			// logging to one entry per activity, whichever branch runs first.
			if (horizontalFov < 0 ) {
				if ( !logFOV ) {
					simpleLogger.insertLog("Zoom", "horizontalFov not valid (" + horizontalFov + ") - set to " + 65 + "°");
					logFOV = true;
				}
				horizontalFov = 65;
			} else {
				if ( !logFOV ) {
					simpleLogger.insertLog("Zoom", "FOV = " + horizontalFov);
					logFOV = true;
				}
			}
			double currentSquareSize = bleDist;
			// Width of the scene seen at distance bleDist with no zoom, 2·d·tan(fov/2). With d =
			// 10 and fov = 65° this is 2·10·0.637 ≈ 12.7, in the same unit as the target frame
			// size.
			double cameraViewLength = K * currentSquareSize * Math.tan(Math.PI * horizontalFov / 360);

			// Clamp the next index to getMaxZoom() so getZoomRatios().get(i) stays in range. At
			// the maximum, nextZoom equals the current zoom.
			int i = params.getZoom();
			if (i + 1 > params.getMaxZoom()) {
				i = params.getMaxZoom();
			} else {
				i += 1;
			}
			double nextZoom = (double) params.getZoomRatios().get(i) / 100;
			double nextCameraViewLength = cameraViewLength / nextZoom;

			int zoom_T = params.getZoom();
			double cameraZoom = (double) params.getZoomRatios().get(zoom_T) / 100;

			// Relative gap between the current view width and the target. A view of 12.7 at 1.0x
			// against a target of 21 gives (12.7 − 21) / 21 ≈ −0.39.
			double cameraViewLengthMargin = (cameraViewLength / cameraZoom - targetSquareSize) / targetSquareSize;

			// If the view is more than 20% narrower than the target, zoom out one step. Zoom in
			// one step only if the next step would still cover the target. Moving at most one
			// index per call means auto zoom converges over repeated runs.
			if (cameraViewLengthMargin < -0.2) {
				zoom_T -= 1;
			} else if (nextCameraViewLength >= targetSquareSize) {
				zoom_T += 1;
			}

			// Clamp in this order: not below 0, not above the auto zoom limit, and never above the
			// hardware maximum.
			if (zoom_T < 0) {
				zoom_T = 0;
			}
			if (zoom_T > mCurrentZoomLimitIdx)
				zoom_T = mCurrentZoomLimitIdx;

			if (zoom_T > maxZoom)
				zoom_T = maxZoom;

			setZoomProgress(zoom_T);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Sends "c_pxm_rec_sts,<status>" over BLE: 1 when recording starts, 0 when it stops. It is
	 * sent only after BLE has started.
	 */
	public void updateRecStatus(int status)
	{
		if (currentCharacteristic != null)
		{
			if (mBluetoothGatt != null)
			{
				if (hasStartedBle)
				{
					mHandler.post(() -> {
						BleWriteStr("c_pxm_rec_sts," + status + "\n");
					});
				}
			}
		}
	}

	/**
	 * The conditions are checked again inside the posted task because the fields can change before
	 * it runs.
	 */
	public void sendBleCommand(String key, String value)
	{
		if (currentCharacteristic != null)
		{
			if (currentGatt != null)
			{
				if (mBluetoothGatt != null)
				{
					mHandler.post(() -> {
						if (currentCharacteristic != null)
						{
							if (currentGatt != null)
							{
								if (mBluetoothGatt != null)
								{
									BleWriteStr(key + "," + value + "\n");
								}
							}
						}
					});
				}
			}
		}
	}

	private void StopRecord()
	{
		if (!isRecording) return;

		Log.d(TAG, "StopRecord");

		if (vfer != null && vfer.isRunning)
		{
			Log.d(TAG, "StopRecord vfer is Running");
			if (isRecording && videoCapturerAndroid != null && getCurrentSession() != null && mCamera == getCamera())
			{
				Log.d(TAG, "Ready to vfer stopRecord");

				vfer.stopRecord(mVFRRecordHandler);

				isRecording = false;
			}
			return;
		}

		// While publishing, MediaRecorder is not involved and the publisher stops its own
		// recording.
		if (isRecording && !isPublishing)
		{
			Log.d(TAG, "setRec: Stop recording");

			try
			{
				// Stop first, then release the recorder, then lock so the camera is back with this
				// process.
				mMediaRecorder.stop();
				Log.d(TAG, "setRec: Stop media recorder");
				releaseMediaRecorder(); // if you are using MediaRecorder, release it first
				if (mCamera != null)
					mCamera.lock(); // take camera access back from MediaRecorder

				isRecording = false;
				Log.d(TAG, "setRec: Stop recording before rec status");
				updateRecStatus(0);
				mRecTextView.setText("STBY");
				mRecTextView.setTextColor(Color.GREEN);

				Log.d(TAG, "setRec: Stop recording before ui");
				runOnUiThread(() -> {
					// Insert video
					vsu.insertLastVideo();
					setLastVideoThumbnail();
				});
				Log.d(TAG, "setRec: Stop recording end");
			} catch (RuntimeException stopException)
			{
				Log.d(TAG, "RuntimeException StopRecord : " + stopException.getMessage());
				// handle cleanup here
				releaseMediaRecorder();
			} catch (Exception ex)
			{
				Log.d(TAG, "Exception StopRecord : " + ex.getMessage());
				// handle cleanup here
				releaseMediaRecorder();
			}
		} else if (isPublishing) {
			Log.d(TAG, "Stop Record : isPublishing");
			mPublisher.stopRecord();
		}
	}

	/**
	 * Reads the capturer's session field by reflection. A missing or inaccessible field yields
	 * null instead of an exception.
	 */
	private Object getCurrentSession()
	{
		try {
			Class cls = Camera1Capturer.class.getSuperclass();
			if (cls == null)
				return null;
			// Look for the "currentSession" field in the superclass of Camera1Capturer.
			Field field = cls.getDeclaredField("currentSession");

			field.setAccessible(true);
			// Access it from the videoCapturer.
			Object value = field.get(videoCapturerAndroid);
			return value;
		} catch (NoSuchFieldException | IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The camera inside the capturer session, also read by reflection. The result is null when
	 * there is no session or the lookup fails.
	 */
	private Camera getCamera()
	{
		try {
			if (getCurrentSession() != null)
			{
				Field cameraField = getCurrentSession().getClass().getDeclaredField("camera");
				cameraField.setAccessible(true);
				return (Camera) cameraField.get(getCurrentSession());
			} else {
				return null;
			}
		} catch (NoSuchFieldException | IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void StartRecord()
	{
		if (isRecording) return;

		Log.d(TAG, "StartRecord");

		if (vfer != null && vfer.isRunning)
		{
			Log.d(TAG, "StartRecord vfer.isRunning");
			// Record through vfer only when the capturer's reflected session camera is the same
			// object as mCamera. Otherwise nothing starts and isRecording stays false.
			if (videoCapturerAndroid == null || getCurrentSession() == null || mCamera != getCamera())
				return;

			isRecording = true;
			updateRecStatus(1);
			mRecTextView.setText("REC");
			mRecTextView.setTextColor(Color.RED);

			// Keep the earlier start time if the encoder is already running.
			if (!vfer.encoderStarted)
				recStartTime = System.currentTimeMillis() / 1000;

			mCurrentFile = getOutputMediaFileFromExternalPublicDirectory();

			// start recording
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				vfer.startRecord(vsu.getVideoFileDescriptor(), null);
			else if (mCurrentFile != null)
				vfer.startRecord(mCurrentFile.toString(), null);

		} else if (!isPublishing)
		{
			if (prepareMediaRecorder())
			{
				Log.d(TAG, "setRec: Start recording");

				try
				{
					mMediaRecorder.start();
					isRecording = true;
					updateRecStatus(1);
					mRecTextView.setText("REC");
					mRecTextView.setTextColor(Color.RED);

					recStartTime = System.currentTimeMillis() / 1000;

					if (mCamera == null)
						return;

					mCamera.lock();

					Camera.Parameters params = mCamera.getParameters();

					mCamera.cancelAutoFocus();
					if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
						params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
					}

					mCamera.setParameters(params);
				} catch (RuntimeException startException)
				{
					Log.d(TAG, "RuntimeException StartRecord : " + startException.getMessage());
					// handle cleanup here
					releaseMediaRecorder();
				}
			} else {
				releaseMediaRecorder();
			}
		} else if (isPublishingReadyRec && isStreamingActive)
		{
			// You are publishing
			mCurrentFile = getOutputMediaFileFromExternalPublicDirectory();
			if (mCurrentFile == null)
				return;
			Log.d(TAG, "StartRecord : !isRecording && isPublishingReadyRec : " + mCurrentFile);
			mPublisher.startRecord(mCurrentFile.toString());
		}
	}

	/**
	 * bleRec chooses start or stop. Without a camera nothing happens.
	 */
	private void setRec()
	{
		if (mCamera == null)
			return;

		if (!bleRec)
			StopRecord();
		else
			StartRecord();
	}

	public void addVideo(File videoFile)
	{
		Log.d(TAG, "addVideo: " + videoFile.toString());

		Map<String, Long> res = resolutionMap.get(mCurrentResolution);
		if (res == null)
			return;

		Long w = res.get("width");
		Long h = res.get("height");
		if (h == null || w == null)
			return;

		// Converts Long to int. A value outside the int range throws NumberFormatException.
		int width = Integer.parseInt(w.toString());
		int height = Integer.parseInt(h.toString());

		// Yasea recordings are stored as 854x480. The flag is cleared so it covers one file only.
		if (recordFromYasea)
		{
			width = 854;
			height = 480;
		}

		recordFromYasea = false;

		ContentValues values = new ContentValues(4);
		values.put(MediaStore.Video.Media.TITLE, videoFile.getName());
		values.put(MediaStore.Video.Media.RESOLUTION, width + "x" + height);
		values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		values.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());

		ContentResolver resolver = getContentResolver();
		Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		Log.d(TAG, "addVideo2: " + uri);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		try
		{
			// Unregistering throws IllegalArgumentException when the receiver is not registered;
			// that case is only logged. It is registered again in onResume.
			unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}

		Log.d(TAG, "onPause: " + this);

		// Teardown runs as a later message on the camera handler. The UI reset is delayed a
		// further 1000 ms.
		mCameraHandler.post(() -> {

			if (localPeer != null &&
					localPeer.iceConnectionState() != null
					&& localPeer.iceConnectionState().equals(PeerConnection.IceConnectionState.CONNECTED)) {
				localPeer.close();
				localPeer = null;
			}

			if (vfer != null)
			vfer.stopAndRelease(mVFRRecordHandler);

			mHandler.postDelayed(() -> {
				Log.d(TAG, "mHandler.postDelayed");
				llCallIndicatorTextView.setVisibility(View.GONE);
				llCallButtonCall();
				localVideoView.setVisibility(View.GONE);
				llStopped();
			}, 1000);

			if (sClient != null)
				if (sClient.socket != null)
				{
					sClient.socket.emit("endcall");
					sClient.room = null;
				}

			// The recorder must let go of the camera before releaseCamera releases it.
			StopRecord();
			// Clean up
			releaseMediaRecorder();
			mPublisher.stopCamera();
			mPublisher.stopPublish();
			releaseCamera(); // release the camera immediately on pause event

			mIsInBackground = true;

			simpleLogger.insertLog("BLUETOOTH", "OnPause Stop scan");

			// Stop BLE
			scanLeDevice(false);
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mReceiver, filter);

		Log.d(TAG, "onResume: " + this);

		// The first auto zoom run is scheduled 33 ms after resume.
		mCameraHandler.postDelayed(mAutoZoomRunnable, 33);

		setLastVideoThumbnail();

		mCameraHandler.post(() -> {
			Log.d(TAG, "mCameraHandler.post");

			checkCameraHardware(this);

			mIsInBackground = false;

			simpleLogger.insertLog("BLUETOOTH", "OnResume SCAN_LE_DEVICE");
			scanLeDevice(true);

			UpdateVideoPreview(1);
			UpdateVideoPreview(0);

		});
	}

	/**
	 * Reset before release. Relocking the camera may fail after release, and that failure is
	 * ignored.
	 */
	private void releaseMediaRecorder()
	{
		if (mMediaRecorder != null)
		{
			// clear recorder configuration
			mMediaRecorder.reset();
			// release the recorder object
			mMediaRecorder.release();
			mMediaRecorder = null;
			// Lock camera for later use i.e taking it back from MediaRecorder.
			// MediaRecorder doesn't need it anymore and we will release it if the activity pauses.
			if (mCamera != null)
				try
				{
					mCamera.lock();
				} catch (RuntimeException e)
				{
				}
		}
	}

	/**
	 * Stop the preview and drop the preview view before releasing. mCamera becomes null only if
	 * every step succeeds.
	 */
	private void releaseCamera()
	{
		if (mCamera != null)
		{
			try
			{
				// release the camera for other applications
				mCamera.stopPreview();
				FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
				preview.removeAllViews();
				mCamera.release();
				mCamera = null;
			} catch (Exception exRelease)
			{
			}
		}
	}

	/**
	 * Returns false when no camera opens, the resolution entry or any of width, height and bitrate
	 * is missing, or prepare fails.
	 */
	private boolean prepareMediaRecorder()
	{
		Log.d(TAG, "prepareMediaRecorder");

		mCamera = getCameraInstance();
		if (mCamera == null)
			return false;

		mMediaRecorder = new MediaRecorder();

		Map<String, Long> res = resolutionMap.get(mCurrentResolution);
		if (res == null)
			return false;

		Long w = res.get("width");
		Long h = res.get("height");
		Long bitrate = res.get("bitrate");

		// Step 0: Exit if any of the settings for prepare a recording failed to be found.
		if (h == null || w == null || bitrate == null)
			return false;

		// Step 1: Parse a bunch of variables that we may need for later use.
		int width = Integer.parseInt(w.toString());
		int height = Integer.parseInt(h.toString());
		int br = Integer.parseInt(bitrate.toString());

		// Step 2: Find an optimal preview size step
		mCamera.lock();

		Camera.Parameters params = mCamera.getParameters();
		List<Camera.Size> sizes = params.getSupportedPreviewSizes();
		Camera.Size optimalSize = getOptimalPreviewSize(sizes, width, height);

		int optWidth = optimalSize.width;
		int optHeight = optimalSize.height;

		Camera.Parameters parameters = mCamera.getParameters();
		parameters.setPreviewSize(optWidth, optHeight);
		mCamera.stopPreview();
		try {
			mCamera.setParameters(parameters);
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		mCamera.startPreview();

		try {
			// The camera must be unlocked before MediaRecorder can take it.
			mCamera.unlock();
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}

		// Step 3: Hand the camera to the recorder and set sources, profile, size and bitrate
		mMediaRecorder.setCamera(mCamera);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		// The profile sets default size and bitrate, so the two calls after it override them.
		// Sources must be set before the profile.
		mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
		mMediaRecorder.setVideoSize(width, height);
		mMediaRecorder.setVideoEncodingBitRate(br);

		// Step 5: Set the preview output
		mCurrentFile = getOutputMediaFileFromExternalPublicDirectory();
		mMediaRecorder.setOutputFile(vsu.getVideoFileDescriptor());
		mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());
		mMediaRecorder.setOrientationHint(mCurrentOrientation);

		// Step 6: Prepare configured MediaRecorder
		try {
			mMediaRecorder.prepare();
		} catch (IllegalStateException e) {
			Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
			releaseMediaRecorder();
			return false;
		} catch (IOException e) {
			Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
			mMediaRecorder.reset();
			releaseMediaRecorder();
			return false;
		}

		return true;
	}

	/**
	 * Name pattern VID_yyyyMMdd_HHmmss.mp4. Two recordings in the same second get the same name.
	 */
	private static String getFileName()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
		Date date = new Date();
		String fileName = sdf.format(date);
		return "VID_" + fileName + ".mp4";
	}

	/**
	 * Create a File for saving a video
	 */
	private static File getOutputMediaFileFromExternalPublicDirectory()
	{
		// Returns null when the folder cannot be created.
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "PixemApp");

		if (!folder.exists())
			if (!folder.mkdirs())
				return null;

		return new File(folder.getPath() + File.separator + getFileName());
	}

	private void checkCameraHardware(Context context)
	{
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
		{
			// this device has a camera

			// Create an instance of Camera
			mCamera = getCameraInstance();
			if (mCamera == null)
			{
				simpleLogger.insertLog("APP", "OnResume: Failed to get Camera Instance");
				return;
			}

			mCamera.lock();

			Camera.Parameters params = mCamera.getParameters();

			try {
				if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				}
				mCamera.setParameters(params);
			} catch ( Exception e) {
				simpleLogger.insertLog("CAMERA", "Unable to set focus mode");
				e.printStackTrace();
			}

			// Create our Preview view and set it as the content of our activity.
			mPreview = new CameraPreview(context, mCamera);
			FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
			preview.setVisibility(View.VISIBLE);
			preview.removeAllViews();
			preview.addView(mPreview);
		}
	}

	/**
	 * A safe way to get an instance of the Camera object.
	 */
	public static Camera getCameraInstance()
	{
		Camera c = null;
		try
		{
			c = Camera.open(); // attempt to get a Camera instance
		} catch (Exception e)
		{
			// Camera is not available (in use or does not exist)
		}
		return c; // returns null if camera is unavailable
	}

	/**
	 * 1000 s is formatted as "00h 16m". −1 is formatted as "00h 00m".
	 */
	public String getDurationFormatted(long videoBitrate)
	{
		long duration = getDurationFromVsu(videoBitrate);
		long hours = duration / 3600;
		long minutes = (duration - hours * 3600) / 60;
		return String.format(Locale.getDefault(),"%02dh %02dm", hours, minutes);
	}

	/**
	 * Seconds of video that fit in the remaining space: 8·bytes / bitrate. 1,000,000,000 bytes at
	 * 8,000,000 bit/s gives 1000 s. Storage failure yields −1. A zero bitrate throws
	 * ArithmeticException.
	 */
	private long getDurationFromVsu(long videoBitrate)
	{
		long duration_sec = -1;
		try
		{
			long spaceAvailable = vsu.getRemainingSpace();
			duration_sec = 8 * spaceAvailable / videoBitrate;
		} catch (VideoStorageUnavailableException e)
		{
			e.printStackTrace();
		}
		return duration_sec;
	}

}

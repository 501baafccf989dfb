package com.zalnomex.pixemapp;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.github.faucamp.simplertmp.RtmpHandler;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.zalnomex.pixemapp.loadingbutton.LoadingButton;
import com.zalnomex.pixemapp.social.Privacy;
import com.zalnomex.pixemapp.social.SocialAdapter;
import com.zalnomex.pixemapp.social.SocialDelegate;
import com.zalnomex.pixemapp.social.SocialNetwork;
import com.zalnomex.pixemapp.social.SocialUrlDelegate;
import com.zalnomex.pixemapp.social.networks.Google;
import com.zalnomex.pixemapp.social.networks.Twitch;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.ossrs.yasea.SrsCameraView;
import net.ossrs.yasea.SrsEncodeHandler;
import net.ossrs.yasea.SrsPublisher;
import net.ossrs.yasea.SrsRecordHandler;

/**
 * Full-screen camera activity that records, streams to social networks and talks to a Bluetooth LE
 * device over newline-terminated "name,value" text lines. BLE events run on handlerThread and hop
 * to the main thread with runOnUiThread for views and message handlers.
 */
public class CameraView extends AppCompatActivity implements RtmpHandler.RtmpListener, SrsRecordHandler.SrsRecordListener, SrsEncodeHandler.SrsEncodeListener, SignalingClient.SignalingInterface, SocialDelegate, SocialUrlDelegate {
    /**
     * Service and characteristic the device must expose. If either is missing after discovery, no
     * descriptor is written, and the key loop in event 4 never starts.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("00035b03-58e6-07dd-021a-08123a000300");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("00035b03-58e6-07dd-021a-08123a000301");
    /**
     * Standard Client Characteristic Configuration descriptor. Writing ENABLE_NOTIFICATION_VALUE
     * to it turns on notifications from the device.
     */
    private static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String TAG = CameraView.class.getSimpleName();

    /**
     * Keyed by resolution name as held in mCurrentResolution. Each entry's "bitrate" value feeds
     * the idle duration label.
     */
    private static final Map<String, Map<String, Long>> resolutionMap = createResolutionMap();

    private TextView mQualityTextView;
    private TextView mDurationTextView;
    private LoadingButton mGoLiveButton;
    private SrsPublisher mPublisher;
    public Camera mCamera = null;

    /**
     * True during a live lesson. It blocks starting a social live stream.
     */
    private boolean llInProgress = false;
    private boolean isRecording = false;
    private final Handler mHandler = new Handler();
    private final Handler mCameraHandler = new Handler();
    private BluetoothGatt mBluetoothGatt = null;
    private BluetoothGatt currentGatt = null;
    private BluetoothGattCharacteristic currentCharacteristic = null;
    private BluetoothGattDescriptor mBluetoothGattDescriptor = null;
    private boolean isConnected = false;
    private boolean isDestroying = false;

    private double mCurrentFrame = 8;

    private boolean mAutoZoomIsOn = true;

    private int mRbtState = 0;

    private int mCurrentOrientation = 0;

    /**
     * Counts 500 ms ticks of the connection blinker; 16 ticks is about 8 s.
     */
    private int mConnectCountDown = 16;
    private long recStartTime = 0;
    private long recEndTime = 0;

    /**
     * Set on the main thread for each dispatched device message and cleared by the 5 s watchdog.
     */
    private boolean messageReceived = false;

    private ImageView mLiveSocialImageView;
    private ConstraintLayout mLivePaneLayout;
    private ConstraintLayout mLiveLessonPaneLayout;
    private ImageView mImageViewAutoZoom;

    private String mCurrentResolution = "FULL HD";
    private String mCurrentCallResolution = "HIGH";
    private String mCurrentUnit = "m";
    private boolean mDefaultAutoZoom = true;
    /**
     * Upper limit of the zoom bar while the device drives zoom. It is replaced by the saved or
     * camera maximum when a camera opens.
     */
    private int mCurrentZoomLimitIdx = 1000;
    private int mLastFramePercent = 50;

    private TextView mTextViewFrame;
    private SeekBar mSeekFrame;
    private TextView mTextViewZoom;
    private SeekBar mSeekBarZoom;
    private ConstraintLayout mLivePaneBgLayout;
    private ConstraintLayout mLiveIndicatorLayout;
    private ImageView mSocialLiveIndicator;


    private LinearLayout mPrivacySegment;
    private TextView mPrivacyTitle;

    private TextView mRecTextView;

    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;

    Runnable mAutoZoomRunnable;

    private VideoStorageUtil vsu;

    private ImageView mVideoThumbnailImageView;
    private TextView mAlertConnectTextView;
    private ImageView mConnectImageView;
    private SrsCameraView srsCamView;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice currentDevice;
    private ScanCallback mLeScanCallback;
    private ScrollView mSettingsLinearLayout;

    private Button mPrivacyButton0;
    private Button mPrivacyButton1;
    private Button mPrivacyButton2;
    private ListView mListView;

    /**
     * YouTube scope for the Google account credential built below.
     */
    private static final String[] SCOPES = new String[]{"https://www.googleapis.com/auth/youtube.force-ssl"};

    List<SocialNetwork> socials = new ArrayList<>();
    private Privacy selectedPrivacy;

    private boolean isPublishing = false;
    private boolean restartInPixem = false;

    SocialAdapter socialAdapter;
    SimpleLogger simpleLogger;
    SimpleLogger bluetoothLogger;

    Handler bleHandler;
    String currentString;
    String currentStringWrite;
    final HandlerThread handlerThread;
    /**
     * Outgoing strings waiting for write acknowledgement. The head is removed on event 5, and the
     * queue is cleared on connect and disconnect.
     */
    final LinkedList<String> ss;
    String lastStringSent;
    boolean hasStartedBle;
    private final Runnable checkVersionOOD;
    private final HashMap<String, ProcessingMethod> funcList;
    OrientationEventListener orientationListener;
    private boolean pxUnlockedCheck;
    private boolean hasPxSysVer;

    /**
     * Handler for one incoming message name. It receives only the text between the first and
     * second comma of the line.
     */
    interface ProcessingMethod {
        void method(String value);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: " + this);

        mLeScanCallback = new LeScanCallbackClass(this, getApplicationContext());
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(getApplication());

        // Add code to print out the key hash
        try {
            // Logs the base64 SHA-1 of each signing certificate. Lookup or digest failures are
            // only printed.
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.zalnomex.pixemapp",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_camera_view);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }

        // keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A failure here is only printed, and vsu stays null.
        try {
            vsu = VideoStorageUtil.getInstance(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        sharedPref = getSharedPreferences(getApplicationContext().getString(R.string.shared_preference), Context.MODE_PRIVATE);
        editor = sharedPref.edit();

        initWebRtcViews();

        // Saved settings override the field defaults, and each default matches the field's initial
        // value.
        mCurrentResolution = sharedPref.getString("quality", "FULL HD");
        mCurrentCallResolution = sharedPref.getString("ll_quality", "HIGH");
        mCurrentUnit = sharedPref.getString("unit", "m");
        mDefaultAutoZoom = sharedPref.getBoolean("AutoZoom", true);
        mLastFramePercent = sharedPref.getInt("lastFramePercent", 50);

        mCamera = getCameraInstance();

        simpleLogger = new SimpleLogger("PIXEM_debug", getApplicationContext());
        bluetoothLogger = new SimpleLogger("PIXEM_BLE", getApplicationContext());

        PackageManager manager = this.getPackageManager();
        String appVersion = "";
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        simpleLogger.insertLog("Activity", "Starting Activity - Software Version " + appVersion);

        srsCamView = (SrsCameraView) findViewById(R.id.glsurfaceview_camera);
        mPublisher = new SrsPublisher(srsCamView);
        mPublisher.setEncodeHandler(new SrsEncodeHandler(this));
        mPublisher.setRtmpHandler(new RtmpHandler(this));
        mPublisher.setRecordHandler(new SrsRecordHandler(this));

        if (mCamera != null) {
            // lock() reclaims the camera for this process before its parameters are read. The
            // saved zoom limit defaults to the camera's own maximum.
            mCamera.lock();
            mCurrentZoomLimitIdx = sharedPref.getInt("zoomLimitIdx", mCamera.getParameters().getMaxZoom());
        }

        mSeekFrame = (SeekBar) findViewById(R.id.seekBarFrame);
        mSeekBarZoom = (SeekBar) findViewById(R.id.seekBarZoom);
        mTextViewFrame = (TextView) findViewById(R.id.textViewFrame);
        mTextViewZoom = (TextView) findViewById(R.id.textViewZoom);
        mImageViewAutoZoom = (ImageView) findViewById(R.id.imageViewAutoZoom);
        mConnectImageView = (ImageView) findViewById(R.id.robot_sts);
        mRecTextView = (TextView) findViewById(R.id.rec_sts);


        mVideoThumbnailImageView = (ImageView) findViewById(R.id.videoThumbnailm);

        mAlertConnectTextView = (TextView) findViewById(R.id.textViewAlertConnect);
        mAlertConnectTextView.setVisibility(View.INVISIBLE);

        mSettingsLinearLayout = (ScrollView) findViewById(R.id.scrollSettings);
        mSettingsLinearLayout.setVisibility(View.INVISIBLE);


        ImageView settingsImageView = (ImageView) findViewById(R.id.settingsImageView);

        mLiveSocialImageView = (ImageView) findViewById(R.id.imageViewLiveSocial);

        mQualityTextView = (TextView) findViewById(R.id.textViewQuality);
        mDurationTextView = (TextView) findViewById(R.id.textViewDuration);
        Button selectFolderButton = (Button) findViewById(R.id.buttonSelectFolder);
        mLivePaneLayout = (ConstraintLayout) findViewById(R.id.rightLivePanel);
        mLiveLessonPaneLayout = (ConstraintLayout) findViewById(R.id.rightLiveLessonPanel);
        mLivePaneBgLayout = (ConstraintLayout) findViewById(R.id.livepanebg);
        ImageView liveLessonImageView = (ImageView) findViewById(R.id.imageViewLiveLesson);
        mLiveIndicatorLayout = (ConstraintLayout) findViewById(R.id.LayoutLiveIndicator);

        mLivePaneBgLayout.setOnClickListener(v -> {
            closeLivePane();
            closeLiveLessonPane();
        });

        setAvailableCameraArray();
        setLiveLessonQualities();

        // Runs only with an open camera. The quality and duration labels below are filled from
        // mCurrentResolution afterwards.
        if (mCamera != null) setBestAvailableResolution();
        mQualityTextView.setText(mCurrentResolution);
        Map<String, Long> deviceProps = resolutionMap.get(mCurrentResolution);
        if (deviceProps != null) {
            Long duration = deviceProps.get("bitrate");
            if (duration != null) {
                mDurationTextView.setText(getDurationFormatted(duration));
            }
        }

        mAutoZoomIsOn = mDefaultAutoZoom;
        if (mAutoZoomIsOn) {
            mImageViewAutoZoom.setImageResource(R.drawable.ic_autozoom_on);
        } else {
            mImageViewAutoZoom.setImageResource(R.drawable.ic_autozoom_off);
        }

        initSettingsMenu();
        setupZoomLevels();
        getMaxAvailableZoom();

        selectFolderButton.setOnClickListener(v -> {
        });

        settingsImageView.setOnClickListener(v -> openSettingsMenu());

        mLiveSocialImageView.setOnClickListener(v -> {
            if(llInProgress) {
                Toast.makeText(this, "You can't launch Live Social Streaming during Live Lessons.", Toast.LENGTH_SHORT).show();
            }
            else {
                openLivePane();
            }
        });

        liveLessonImageView.setOnClickListener(v -> openLiveLessonPane());

        mVideoThumbnailImageView.setOnClickListener(v -> {
            Uri lastUri = vsu.getLastVideoUri();
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, lastUri);
            intent.setDataAndType(lastUri, "video/mp4");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        });

        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (mCamera == null) return;
                Camera.CameraInfo camInfo = new Camera.CameraInfo();
                // After the loop camInfo holds the back camera, or the last camera if none faces
                // back.
                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    Camera.getCameraInfo(i, camInfo);
                    if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        break;
                    }
                }
                // Adding 90 and truncating to a multiple of 180 rounds to the nearest half turn,
                // so the display orientation is only ever 0 or 180. Example: sensor 90 and device
                // 100 give 280/180*180 = 180; device 300 gives 480/180*180 = 360, and %360 makes
                // 0.
                int rotation = (camInfo.orientation + orientation + 90) / 180 * 180;
                int result = rotation % 360;
                // setDisplayOrientation can throw a RuntimeException after release. That reading
                // is dropped, and the next sensor change tries again.
                try {
                    if (mCamera != null) {
                        mCamera.setDisplayOrientation(result);
                        mCurrentOrientation = result;
                    }
                } catch (RuntimeException ignored) {

                }
            }
        };

        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }

        mImageViewAutoZoom.setOnClickListener(v -> {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CameraView.this);

            // Confirmation is asked only when leaving the saved default mode. Switching back to it
            // toggles straight away.
            if (mAutoZoomIsOn == mDefaultAutoZoom) {
                alertDialogBuilder.setMessage("Do you really want to set " + (mDefaultAutoZoom ? "Manual" : "Auto") + " Zoom").setTitle("Are you Sure?");
                alertDialogBuilder.setPositiveButton("ok", (dialog, which) -> {
                    mAutoZoomIsOn = !mAutoZoomIsOn;
                    if (mAutoZoomIsOn) {
                        mImageViewAutoZoom.setImageResource(R.drawable.ic_autozoom_on);
                    } else {
                        mImageViewAutoZoom.setImageResource(R.drawable.ic_autozoom_off);
                    }
                });

                alertDialogBuilder.setNegativeButton("cancel", (dialog, which) -> {

                });

                AlertDialog dialog = alertDialogBuilder.create();
                dialog.show();
            } else {
                mAutoZoomIsOn = !mAutoZoomIsOn;
                if (mAutoZoomIsOn) {
                    mImageViewAutoZoom.setImageResource(R.drawable.ic_autozoom_on);
                } else {
                    mImageViewAutoZoom.setImageResource(R.drawable.ic_autozoom_off);
                }
            }
        });

        mSeekFrame.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores programmatic setProgress calls, so only the user's drag changes the
                // frame.
                if (!fromUser) return;
                setCurrentFrame(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Persisted only when the drag ends, with a synchronous commit, so updates during
                // the drag do not reach storage.
                mLastFramePercent = seekBar.getProgress();
                editor.putInt("lastFramePercent", seekBar.getProgress());
                editor.commit();
            }
        });
        // Applies the restored frame once at startup, since the listener ignores non-user changes.
        setCurrentFrame(mLastFramePercent);

        mSeekBarZoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags apply. Zoom and its label are posted to mCameraHandler, so they
                // run after this callback instead of inside it.
                if (!fromUser) return;
                mCameraHandler.post(() -> {
                    setZoomProgress(progress);
                    mTextViewZoom.setText(String.format(Locale.getDefault(), "Manual Zoom : x%.1f", getZoomLevel()));
                });
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final Handler recordHandler = new Handler();
        // Refreshes the recording indicator every 100 ms until destruction starts.
        recordHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isRecording) {
                    updateRecStatus(1);
                } else {
                    updateRecStatus(0);
                }
                if (!isDestroying) recordHandler.postDelayed(this, 100);
            }
        }, 100);

        final Handler connexionChecker = new Handler();
        // Link watchdog, every 5 s. Each dispatched message in event 6 sets messageReceived, and
        // this tick clears it, so a connected link with no recognized line in a whole window is
        // torn down.
        connexionChecker.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isConnected && !messageReceived) {
                    Log.d(TAG, "run: MESSAGE NOT RECEIVED, DISCONNECT");
                    try {
                        Log.d(TAG, "run: MESSAGE NOT RECEIVED " + mBluetoothManager.getConnectionState(currentDevice, BluetoothProfile.GATT));
                        // 0 is STATE_DISCONNECTED: the stack has already dropped the link, so only
                        // the flag is reset and scanning restarts. Otherwise the GATT is
                        // disconnected and closed. Any exception is printed, and the next tick
                        // checks again.
                        if (mBluetoothManager.getConnectionState(currentDevice, BluetoothProfile.GATT) == 0) {
                            isConnected = false;
                            scanLeDevice(true);
                        } else {
                            currentGatt.disconnect();
                            currentGatt.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                messageReceived = false;
                if (!isDestroying) connexionChecker.postDelayed(this, 5 * 1000);
            }
        }, 5 * 1000);

        final Handler lHandler = new Handler();
        // Connection alert blinker on 500 ms ticks. After about 8 s without a link the alert shows
        // for 16 ticks (8 s), hides for 8 ticks (4 s), and repeats. A link hides it and resets the
        // count.
        lHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothGatt == null || !isConnected) {
                    if (mConnectCountDown == 0) {
                        if (mAlertConnectTextView.getVisibility() == View.VISIBLE) {
                            mAlertConnectTextView.setVisibility(View.INVISIBLE);
                            mConnectCountDown = 8;
                        } else if (mAlertConnectTextView.getVisibility() == View.INVISIBLE) {
                            mAlertConnectTextView.setVisibility(View.VISIBLE);
                            mConnectCountDown = 16;
                        }
                    }

                    mConnectCountDown--;
                    mConnectImageView.setImageResource(R.drawable.ic_robot_off_2);
                } else {
                    mAlertConnectTextView.setVisibility(View.INVISIBLE);
                    mConnectCountDown = 16;
                    mConnectImageView.setImageResource(R.drawable.ic_robot_on_2);
                }

                if (!isDestroying) lHandler.postDelayed(this, 500);
            }
        }, 500);

        mCameraHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Every 500 ms this shows elapsed recording time in whole seconds. While idle it
                // shows the figure from the "bitrate" entry of resolutionMap for the current
                // quality.
                setRec();
                if (isRecording) {
                    recEndTime = System.currentTimeMillis() / 1000L;
                    mDurationTextView.setText(getIntervalFormatted(recStartTime, recEndTime));
                } else {
                    Map<String, Long> deviceProps = resolutionMap.get(mCurrentResolution);
                    if (deviceProps != null) {
                        Long duration = deviceProps.get("bitrate");
                        if (duration != null) {
                            mDurationTextView.setText(getDurationFormatted(duration));
                        }
                    }
                }
                if (!isDestroying) mCameraHandler.postDelayed(this, 500);
            }
        }, 500);

        // Runs about 30 times a second (every 33 ms). With a connected device at mRbtState 3 or
        // more, auto zoom either follows mCurrentFrame with the zoom bar locked, or manual zoom is
        // reapplied with the frame bar locked. Both cap the zoom bar at mCurrentZoomLimitIdx.
        mAutoZoomRunnable = new Runnable() {
            @Override
            public void run() {
                if (isConnected && mRbtState >= 3) {
                    if (mAutoZoomIsOn && mRbtState >= 3) {
                        getZoom(mCurrentFrame);
                        mSeekBarZoom.setEnabled(false);
                        mSeekBarZoom.setAlpha(0.5f);
                        mSeekFrame.setEnabled(true);
                        mSeekFrame.setAlpha(1.0f);
                        mSeekBarZoom.setMax(mCurrentZoomLimitIdx);
                    } else {
                        mSeekFrame.setEnabled(false);
                        mSeekFrame.setAlpha(0.5f);
                        mSeekBarZoom.setEnabled(true);
                        mSeekBarZoom.setAlpha(1.0f);
                        mSeekBarZoom.setMax(mCurrentZoomLimitIdx);
                        setZoomProgress(mSeekBarZoom.getProgress());
                    }
                } else {
                    // Without a device both bars are live, and the zoom bar spans the camera's
                    // full range. A camera error only skips this tick.
                    if (mCamera != null) {
                        mSeekBarZoom.setEnabled(true);
                        mSeekFrame.setEnabled(true);
                        mSeekFrame.setAlpha(1.0f);
                        mSeekBarZoom.setAlpha(1.0f);
                        try {
                            mCamera.lock();
                            Camera.Parameters params = mCamera.getParameters();
                            mSeekBarZoom.setMax(params.getMaxZoom());
                            setZoomProgress(mSeekBarZoom.getProgress());
                        } catch (RuntimeException e) {
                            Log.d(TAG, "RuntimeException mCamera.getParameters() : " + e.getMessage());
                        }
                    }
                }
                if (!isDestroying) mCameraHandler.postDelayed(this, 33);
            }
        };

        mCameraHandler.postDelayed(mAutoZoomRunnable, 33);

        mGoLiveButton = (LoadingButton) findViewById(R.id.button_stream);
        mGoLiveButton.setOnClickListener(v -> {
            // The button switches to loading before either path. The same tap either stops the
            // current stream or asks the chosen network for a stream URL with the selected
            // privacy.
            mGoLiveButton.setBackground(null);
            mGoLiveButton.showLoading();
            if (isPublishing) {
                stopSocialStream();
            } else {
                SocialNetwork social = getCurrentSocial();
                disableListViewInteraction();
                if(social == null) return;
                mSocialLiveIndicator.setImageDrawable(social.getLiveIndicator());
                mLiveIndicatorLayout.setAlpha(0.3F);
                mLiveIndicatorLayout.setVisibility(View.VISIBLE);
                Toast.makeText(this, "Streaming Will Start", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "Try to Start Stream : " + social.getPublicName());
                // This activity is passed as the callback for the URL result.
                social.retrieveStreamUrl(this, selectedPrivacy);
            }
        });

        mListView = (ListView) findViewById(R.id.listView);
        mListView.setEnabled(false);

        mPrivacySegment = (LinearLayout) findViewById(R.id.privacy);
        mPrivacyButton0 = (Button) findViewById(R.id.privacy_button_0);
        mPrivacyButton1 = (Button) findViewById(R.id.privacy_button_1);
        mPrivacyButton2 = (Button) findViewById(R.id.privacy_button_2);

        socials = getSocials();

        LoginManager.getInstance().logOut(); // logout from FB at startup

        GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());

        socialAdapter = new SocialAdapter(this, socials, this, this, false);
        mListView.setAdapter(socialAdapter);

        // Long press offers disconnect only while not publishing. Returning true consumes the
        // press either way.
        mListView.setOnItemLongClickListener((parent, view, position, id) -> {
            if (!isPublishing) {
                Log.d(TAG, "onItemLongClick");
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CameraView.this);
                SocialNetwork social = socials.get(position);
                alertDialogBuilder
                        .setMessage("Do you really want to disconnect from " + social.getPublicName())
                        .setTitle("Are you Sure?");
                alertDialogBuilder.setPositiveButton("ok", (dialog, which) -> {
                    social.disconnect();
                    didDisconnect(social);
                });
                alertDialogBuilder.setNegativeButton("cancel", (dialog, which) -> {

                });
                alertDialogBuilder.show();
            }
            return true;
        });

        // Relies on the order from getSocials: index 1 must be Google and index 2 Twitch, or these
        // casts fail. Twitch reconnects only when a token was saved.
        if (sharedPref.getString("twitch_token", null) != null) {
            Log.d(TAG, "Twitch Token set");
            ((Twitch) socials.get(2)).connect();
        }
        ((Google) socials.get(1)).checkToken();

        mGoLiveButton = (LoadingButton) findViewById(R.id.button_stream);
        disableStreamButton();
        mPrivacyTitle = findViewById(R.id.privacy_title);

        mSocialLiveIndicator = findViewById(R.id.live_indicator);

        initMapFunc();
        // Must start before getLooper below, which returns null for a thread that is not alive.
        handlerThread.start();
        // BLE events: 2 connected, 3 services discovered, 4 descriptor written,
        // 5 write done, 6 data received, 7 disconnected
        bleHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // BLE events are handled one at a time on handlerThread, in the order posted.
                switch (msg.what) {
                    case 2:
                        // On a new link the outgoing queue, partial lines and version flags start
                        // fresh.
                        ss.clear();
                        pxUnlockedCheck = false;
                        bleHandler.removeCallbacks(() -> {

                        });
                        currentGatt = (BluetoothGatt) msg.obj;
                        simpleLogger.insertLog("Bluetooth", "CONNECTED");
                        hasPxSysVer = false;
                        hasStartedBle = false;
                        Log.d(TAG, "onConnectionStateChange: Connected");

                        // While the activity is being torn down, the link is dropped instead of
                        // discovering services.
                        if (isDestroying) {
                            mBluetoothGatt.disconnect();
                            mBluetoothGatt.close();
                            return true;
                        }

                        ((BluetoothGatt) msg.obj).discoverServices();

                        currentString = "";
                        currentStringWrite = "";
                        break;
                    case 7:
                        // Clears every per-link field so a later connection starts clean and stops
                        // the pending version check. Manual zoom controls are then restored and
                        // scanning restarts on the main thread.
                        ss.clear();
                        mHandler.removeCallbacks(checkVersionOOD);
                        currentString = "";
                        currentStringWrite = "";
                        currentCharacteristic = null;
                        currentGatt = null;
                        simpleLogger.insertLog("Bluetooth", "DISCONNECTED");
                        hasStartedBle = false;
                        Log.d(TAG, "onConnectionStateChange: Disconnected");
                        isConnected = false;
                        currentString = "";
                        currentStringWrite = "";
                        ((BluetoothGatt) msg.obj).disconnect();
                        ((BluetoothGatt) msg.obj).close();

                        // With restartInPixem set, the whole Bluetooth adapter is switched off
                        // after the link closes.
                        if (restartInPixem) {
                            BluetoothAdapter.getDefaultAdapter().disable();
                        }
                        runOnUiThread(() -> {
                            mSeekBarZoom.setEnabled(true);
                            mSeekFrame.setEnabled(true);
                            mSeekFrame.setAlpha(1.0f);
                            mSeekBarZoom.setAlpha(1.0f);
                            if (mCamera != null) {
                                try {
                                    mCamera.lock();
                                    Camera.Parameters params = mCamera.getParameters();
                                    mSeekBarZoom.setMax(params.getMaxZoom());
                                } catch (Exception e) {
                                    // do nothing
                                }
                            }

                            simpleLogger.insertLog("Bluetooth", "DISCONNECTED restart scan");
                            scanLeDevice(true);
                        });
                        break;
                    case 5:
                        // Copied before the queue moves on. String concatenation turns a null
                        // lastStringSent into the text null rather than throwing.
                        String sending = "" + lastStringSent;
                        // The acknowledged string leaves the head of ss before processWrite runs.
                        ss.poll();
                        processWrite();
                        // Log prefixes: 1 for sent bytes and 0 for received bytes, both in hex,
                        // and 2 for dispatched messages as text.
                        bluetoothLogger.insertSimpleLog("1;" + bytesToHex(sending.getBytes()));
                        // Rebuilds sent lines across writes. A completed line whose first field is
                        // c_conKey is logged as the key being sent.
                        for (int i = 0; i < sending.length(); i++) {
                            char c = sending.charAt(i);
                            if (c == '\n') {
                                String[] sp = currentStringWrite.split(",");
                                if (sp.length > 1) {
                                    if (sp[0].compareTo("c_conKey") == 0) {
                                        simpleLogger.insertLog("Bluetooth", "KEY SENT ");
                                        Log.d(TAG, "handleMessage:Key SENT");
                                    }
                                }
                                currentStringWrite = "";
                            } else {
                                currentStringWrite += c;
                            }
                        }
                        break;
                    case 6:
                        byte[] value = (byte[]) msg.obj;
                        // Notifications can split or join lines. Characters gather in
                        // currentString until a newline, and a partial line waits for the next
                        // packet. Example: packets "ab,1" then "2\nx" call the ab handler with
                        // "12" if ab is in funcList, and keep "x".
                        String sValue = new String(value, StandardCharsets.UTF_8);
                        bluetoothLogger.insertSimpleLog("0;" + bytesToHex(value));
                        for (int i = 0; i < sValue.length(); i++) {
                            char c = sValue.charAt(i);
                            if (c == '\n') {
                                String[] sp = currentString.split(",");
                                // A line needs a comma and a known name, or it is dropped without
                                // notice. Text after a second comma is ignored.
                                if (sp.length > 1 && funcList.containsKey(sp[0])) {
                                    // Handlers and messageReceived run on the main thread. sp is
                                    // effectively final, so the lambda sees this line's fields.
                                    runOnUiThread(() -> {
                                        messageReceived = true;
                                        bluetoothLogger.insertSimpleLog("2;" + sp[0] + "," + sp[1]);
                                        ProcessingMethod p = funcList.get(sp[0]);
                                        if (p != null) {
                                            p.method(sp[1]);
                                        }
                                    });
                                }
                                currentString = "";
                            } else {
                                currentString += c;
                            }
                        }
                        break;
                    case 3:
                        Log.d(TAG, "handleMessage: Service discovered");
                        simpleLogger.insertLog("Bluetooth", "SERVICE DISCOVERED");
                        BluetoothGatt gatt = (BluetoothGatt) msg.obj;
                        // High connection priority shortens the connection interval for the text
                        // traffic.
                        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

                        BluetoothGattService service = gatt.getService(SERVICE_UUID);
                        if (service != null) {
                            BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHARACTERISTIC_UUID);

                            if (characteristic != null) {
                                mBluetoothGattDescriptor = characteristic.getDescriptor(DESCRIPTOR_UUID);

                                if (mBluetoothGattDescriptor != null) {
                                    mBluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    gatt.writeDescriptor(mBluetoothGattDescriptor);
                                    // currentCharacteristic is set only when service,
                                    // characteristic and descriptor are all found. The key loop in
                                    // event 4 depends on it.
                                    currentCharacteristic = characteristic;
                                }
                            }
                        }
                        break;
                    case 4:
                        Log.d(TAG, "handleMessage: Descriptor Written");
                        simpleLogger.insertLog("Bluetooth", "DESCRIPTOR WRITTEN");
                        if (currentGatt != null && currentCharacteristic != null) {
                            // Local notification routing is turned on once the descriptor write
                            // completes. WRITE_TYPE_DEFAULT asks for a write response, which
                            // arrives as event 5.
                            currentGatt.setCharacteristicNotification(currentCharacteristic, true);
                            currentCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        }
                        // keep sending the connection key until the device answers
                        bleHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Stops once isConnected turns true or event 7 clears currentGatt
                                // and currentCharacteristic. The key is framed by newlines like
                                // every line in this protocol.
                                if ((currentGatt != null && currentCharacteristic != null && !isConnected)) {
                                    String key = sharedPref.getString("blekey","00000000");
                                    Log.d(TAG, "handleMessage: Send Key");
                                    simpleLogger.insertLog("Bluetooth", "SEND KEY ");
                                    BleWriteStr("\nc_conKey," + key + "\n");
                                    bleHandler.postDelayed(this, 500);
                                }
                            }
                        }, 500);
                        break;
                }
                return true;
            }
        });
    }
}

package com.zalnomex.pixemapp;

import android.animation.Animator;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.github.faucamp.simplertmp.RtmpHandler;
import com.zalnomex.pixemapp.loadingbutton.LoadingButton;
import com.zalnomex.pixemapp.social.SocialDelegate;
import com.zalnomex.pixemapp.social.SocialUrlDelegate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.ossrs.yasea.SrsEncodeHandler;
import net.ossrs.yasea.SrsRecordHandler;
import org.webrtc.SurfaceViewRenderer;

/**
 * Main camera activity. It handles RTMP streaming, recording and encoding events, WebRTC
 * signaling, social sharing, the settings panel and the live lesson panes.
 */
public class CameraView extends AppCompatActivity implements RtmpHandler.RtmpListener,
        SrsRecordHandler.SrsRecordListener, SrsEncodeHandler.SrsEncodeListener, SignalingClient.SignalingInterface,
        SocialDelegate, SocialUrlDelegate {

    private static final String TAG = CameraView.class.getSimpleName();
    public Camera mCamera = null;
    SharedPreferences sharedPref;
    private final Handler mHandler = new Handler();
    private final Handler mCameraHandler = new Handler();
    private BluetoothGatt mBluetoothGatt = null;
    private BluetoothAdapter mBluetoothAdapter;
    private ScanCallback mLeScanCallback;
    private boolean isDestroying = false;
    final ArrayList<String> Qualities = new ArrayList<>();
    final ArrayList<String> callQualities = new ArrayList<>();
    // Currently selected resolution
    private String mCurrentResolution = "FULL HD";
    /**
     * Built once per process and shared by every instance of this activity.
     * setAvailableCameraArray rewrites its width and height values.
     */
    private static final Map<String, Map<String, Long>> resolutionMap = createResolutionMap();
    private VideoStorageUtil vsu;
    SimpleLogger simpleLogger;
    private SurfaceViewRenderer localVideoView;

    /**
     * Same sequence as closeLivePane, but for the live lesson pane. The slide distance is still
     * the shared backdrop's width.
     */
    private void closeLiveLessonPane() {
        mLiveLessonPaneLayout.animate().translationX(mLivePaneBgLayout.getWidth()).setDuration(250).
                setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mLiveLessonPaneLayout.setVisibility(View.INVISIBLE);

                mLivePaneBgLayout.animate().alpha(0).setDuration(250).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mLivePaneBgLayout.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Fades the backdrop to half opacity first, then slides the pane in from the right. The offset
     * is the backdrop's width, so the pane starts fully off-screen.
     */
    private void openLivePane() {
        mLivePaneBgLayout.setAlpha(0);
        mLivePaneBgLayout.setVisibility(View.VISIBLE);
        mLivePaneBgLayout.animate().alpha(0.5f).setDuration(250).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mLivePaneLayout.setTranslationX(mLivePaneBgLayout.getWidth());
                mLivePaneLayout.setVisibility(View.VISIBLE);
                mLivePaneLayout.animate().translationX(0).setDuration(250).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Runs the reverse of openLivePane: the pane slides out, is hidden, and only then does the
     * backdrop fade out and hide.
     */
    private void closeLivePane() {
        mLivePaneLayout.animate().translationX(mLivePaneBgLayout.getWidth()).setDuration(250).
                setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mLivePaneLayout.setVisibility(View.INVISIBLE);

                mLivePaneBgLayout.animate().alpha(0).setDuration(250).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mLivePaneBgLayout.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    //--- BEGIN SETTINGS
    private LinearLayout mPixemModeLinearLayout;
    private ConstraintLayout mLivePaneLayout;
    private ConstraintLayout mLivePaneBgLayout;
    private ConstraintLayout mLiveLessonPaneLayout;
    private Switch mPixemModeSwitch;
    private Spinner mCallQualitySpinner;
    private SeekBar mZoomLimitSeekBar;
    private SeekBar mSPMDSeekBar;
    private TextView mSPMDValTextView;
    private SeekBar mSDTSeekBar;
    private TextView mSDTValTextView;
    private Switch mStopModeASwitch;
    private Switch mEndlessRotationASwitch;
    private Switch mStoreTracksASwitch;
    private LinearLayout mStopPositionMeanDurationLinearLayout;
    private LinearLayout mStopDistanceThresholdLinearLayout;
    private LinearLayout mStopModeLinearLayout;
    private LinearLayout mEndlessRotationLinearLayout;
    private LinearLayout mStoreTracksLinearLayout;
    private ScrollView mSettingsLinearLayout;
    private Spinner mQualitySpinner;
    private Spinner mSmoothnessSpinner;
    private LinearLayout mSmoothnessLinearLayout;
    private TextView mQualityTextView;
    private String mCurrentUnit = "m";
    private final Handler mSettingsHandler;
    private boolean stgStoreTrack, stgEndlessRotation, stgStopMode, stgPixemMode, stgIsRealPixem;
    private int stgTrackingSmoothness, stgSPMD, stgSDT;
    private String pxSysVer;
    String pxSysUid;
    private boolean hasStoreTrack, hasEndlessRotation, hasStopMode, hasTrackingSmoothness, hasSPMD, hasSDT, hasPxSysVer, hasPixemMode;
    private boolean _hasStoreTrack, _hasEndlessRotation, _hasStopMode, _hasTrackingSmoothness, _hasSPMD, _hasSDT, _hasPxSysVer, _hasPixemMode;
    private boolean settingsStarted = false;

    /**
     * Bluetooth-backed controls start disabled. The polling loop enables each one as its value
     * arrives.
     */
    private void openSettingsMenu() {

        clearBtStgState();
        getVersionInfo();
        enableDisableSettingsBle(false);
        mSettingsLinearLayout.setVisibility(View.VISIBLE);
        settingsStarted = true;

        String currentQualityValue = sharedPref.getString("quality", "FULL HD");
        String currentLLQualityValue = sharedPref.getString("ll_quality", "HIGH");
        // Spinner positions come from the index in Qualities and callQualities, so they depend on
        // the order those lists were filled.
        int spinnerPostionCQ = Qualities.indexOf(currentQualityValue);
        mQualitySpinner.setSelection(spinnerPostionCQ);

        int spinnerPostionCallQ = callQualities.indexOf(currentLLQualityValue);
        mCallQualitySpinner.setSelection(spinnerPostionCallQ);
        settingsSetHandler();
    }

    /**
     * Polls every 500 ms while settings are open and applies each Bluetooth-reported setting once.
     * The _has flags stop a later tick from overwriting what the user has changed since.
     * Rescheduling stops only once isDestroying is set.
     */
    private void settingsSetHandler() {
        mSettingsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(hasEndlessRotation && !_hasEndlessRotation) {
                    enableDisableView(mEndlessRotationLinearLayout, true);
                    mEndlessRotationASwitch.setChecked(stgEndlessRotation);
                    _hasEndlessRotation = true;
                }
                if(hasSDT && !_hasSDT) {
                    enableDisableView(mStopDistanceThresholdLinearLayout, true);
                    mSDTSeekBar.setProgress(stgSDT);
                    // The value is in tenths of a meter. For example, 15 shows as 1.5 m, or 1.5 *
                    // 3.28084 = 4.9 ft.
                    float ratio = ((float) stgSDT)/10.0f;
                    if (mCurrentUnit.contains("ft")) {
                        ratio *= 3.28084f;
                    }

                    mSDTValTextView.setText(String.format(Locale.getDefault(), "%.1f ", ratio) + mCurrentUnit);
                    _hasSDT = true;
                }
                if(hasSPMD && !_hasSPMD) {
                    enableDisableView(mStopPositionMeanDurationLinearLayout, true);
                    mSPMDSeekBar.setProgress(stgSPMD);
                    // The value is in tenths of a second. For example, 25 shows as 2.5 s.
                    mSPMDValTextView.setText(String.format(Locale.getDefault(), "%.1f s", (float) stgSPMD/10.0f));
                    _hasSPMD = true;
                }
                if(hasStopMode && !_hasStopMode) {
                    enableDisableView(mStopModeLinearLayout, true);
                    mStopModeASwitch.setChecked(stgStopMode);
                    _hasStopMode = true;
                }
                // No flag is set in this block, so it runs on every tick. The row is hidden when
                // the mode is off or the device reports stgIsRealPixem. It is shown only when the
                // mode is on and stgIsRealPixem is false.
                if(hasPixemMode && !_hasPixemMode) {
                    if (!stgPixemMode || stgIsRealPixem) {
                        mPixemModeLinearLayout.setVisibility(View.GONE);
                        mPixemModeSwitch.setChecked(stgPixemMode);
                    } else {
                        enableDisableView(mPixemModeLinearLayout, true);
                        mPixemModeSwitch.setChecked(stgPixemMode);
                    }
                }
                if(hasStoreTrack && !_hasStoreTrack) {
                    enableDisableView(mStoreTracksLinearLayout, true);
                    mStoreTracksASwitch.setChecked(stgStoreTrack);
                    _hasStoreTrack = true;
                }
                if(hasTrackingSmoothness && !_hasTrackingSmoothness) {
                    enableDisableView(mSmoothnessLinearLayout, true);
                    mSmoothnessSpinner.setSelection(stgTrackingSmoothness);
                    _hasTrackingSmoothness = true;
                }
                if(hasPxSysVer && !_hasPxSysVer) {
                    TextView t = findViewById(R.id.textView_stg_ver);
                    // The version is appended to the existing label text. The _hasPxSysVer flag
                    // keeps it from being appended again on every tick.
                    String initVal = t.getText().toString();
                    t.setText(initVal + " - Firmware Ver. : " + pxSysVer + " - UID : " + pxSysUid);
                    _hasPxSysVer = true;
                }

                if(!isDestroying) mSettingsHandler.postDelayed(this, 500);
            }
        }, 500);
    }

    private void closeSettingsMenu() {
        mSettingsLinearLayout.setVisibility(View.INVISIBLE);
        mQualityTextView.setText(mCurrentResolution);
        mSettingsHandler.post(() -> mSettingsHandler.removeCallbacks(() -> {

        }));
    }


    /**
     * The order sets the spinner positions that openSettingsMenu looks up with indexOf. "HIGH" is
     * also the default used there.
     */
    private void setLiveLessonQualities() {
        callQualities.add("HIGH");
        callQualities.add("MED");
        callQualities.add("ECO");

    }

    /**
     * Entries are appended from best to lowest, so Qualities.get(0) is the highest quality the
     * camera supports. Each found size overwrites width and height in the static resolutionMap.
     * This means later users of the map see the camera's real dimensions rather than the preset
     * ones.
     */
    private void setAvailableCameraArray() {
        if(mCamera == null) return;
        // The camera is locked to this process before its parameters are read.
        mCamera.lock();
        Camera.Parameters cameraParameters = mCamera.getParameters();
        List<Camera.Size> mSupportedVideoSizes = cameraParameters.getSupportedVideoSizes();

        Map<String, Long> fhd = resolutionMap.get("FULL HD");
        if(fhd != null) {
            Long fhdVal = fhd.get("height");
            if(fhdVal != null) {
                Camera.Size fhdSize = getOptimalVideoSize(mSupportedVideoSizes, fhdVal.intValue());
                if(fhdSize!=null) {
                    Qualities.add("FULL HD");
                    fhd.put("width", (long) fhdSize.width);
                    fhd.put("height", (long) fhdSize.height);
                }
            }
        }
        Map<String, Long> hd = resolutionMap.get("HD");
        if(hd != null) {
            Long hdVal = hd.get("height");
            if(hdVal != null) {
                Camera.Size hdSize = getOptimalVideoSize(mSupportedVideoSizes, hdVal.intValue());
                if(hdSize!=null) {
                    Qualities.add("HD");
                    hd.put("width", (long) hdSize.width);
                    hd.put("height", (long) hdSize.height);
                }
            }
        }
        Map<String, Long> sd = resolutionMap.get("DVD");
        if(sd != null) {
            Long sdVal = sd.get("height");
            if(sdVal != null) {
                Camera.Size sdSize = getOptimalVideoSize(mSupportedVideoSizes, sdVal.intValue());
                if(sdSize!=null) {
                    Qualities.add("DVD");
                    sd.put("width", (long) sdSize.width);
                    sd.put("height", (long) sdSize.height);
                }
            }
        }
    }

    /**
     * If the list is empty the current resolution is left as is. Otherwise it is replaced by the
     * first entry, the best one, only when it is no longer offered.
     */
    private void setBestAvailableResolution() {
        // Select best resolution only if we have something to select, and redo it
        // if current is not available anymore.
        if(!Qualities.isEmpty()) {
            if (!Qualities.contains(mCurrentResolution)) mCurrentResolution = Qualities.get(0);
        }
    }

    /**
     * Keeps only sizes whose height equals the requested height exactly, first near 16:9 and then
     * near 4:3. It returns null when sizes is null or no size has that height.
     */
    private Camera.Size getOptimalVideoSize(List<Camera.Size> sizes, int height) {
        double ASPECT_TOLERANCE = 0.1;

        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiffRatio = Double.MAX_VALUE;
        double minDiffHeight = Double.MAX_VALUE;

        for (Camera.Size size : sizes) {
            if(size.height != height) continue;
            double ratio = (double) size.height / size.width;
            // 0.5625 is 9/16, the height/width ratio of 16:9. For example, 1920x1080 gives
            // 1080/1920 = 0.5625, a difference of 0.
            double diffRatio = 0.5625 - ratio;
            if (Math.abs(diffRatio) > ASPECT_TOLERANCE) continue;
            // Heights all match here, so this test always passes. Among sizes of equal ratio
            // distance, the later one wins because of the <=.
            if (Math.abs(size.height - height) <= minDiffHeight) {
                minDiffHeight = Math.abs(size.height - height);
                if(Math.abs(diffRatio) <= minDiffRatio) {
                    minDiffRatio = Math.abs(diffRatio);
                    optimalSize = size;
                }
            }
        }

        // if no size, try 4:3 still
        if (optimalSize == null) {
            minDiffRatio = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if(size.height != height) continue;
                double ratio = (double) size.height / size.width;
                // 0.75 is the 4:3 ratio. For example, 1440x1080 gives 1080/1440 = 0.75. A 16:9
                // size differs by 0.1875 and fails the 0.1 tolerance.
                double diffRatio = 0.75 - ratio;
                if (Math.abs(diffRatio) > ASPECT_TOLERANCE) continue;
                // The height difference is always 0 here, and the strict < keeps the first 4:3
                // match in the list.
                if (Math.abs(size.height - height) < minDiffRatio) {
                    minDiffRatio = Math.abs(size.height - height);
                    optimalSize = size;
                }
            }
        }

        return optimalSize;
    }

    /**
     * Picks the size whose height/width ratio is within 0.1 of h/w and whose height is closest to
     * h. If no size fits the ratio, it picks the one with the nearest height. Null sizes give
     * null, and an empty list also gives null.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) h / w;

        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiffRatio = Double.MAX_VALUE;
        double minDiffHeight = Double.MAX_VALUE;

        for (Camera.Size size : sizes) {
            double ratio = (double) size.height / size.width;
            double diffRatio = targetRatio - ratio;
            if (Math.abs(diffRatio) > ASPECT_TOLERANCE) continue;
            // A size closer in height still lowers minDiffHeight even when its ratio is not
            // closer. In that case it is not selected, and later sizes must beat the new height.
            if (Math.abs(size.height - h) <= minDiffHeight) {
                minDiffHeight = Math.abs(size.height - h);
                if(Math.abs(diffRatio) <= minDiffRatio) {
                    minDiffRatio = Math.abs(diffRatio);
                    optimalSize = size;
                }
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiffRatio = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                // This fallback ignores aspect ratio. On equal height distances the first size in
                // the list is kept.
                if (Math.abs(size.height - h) < minDiffRatio) {
                    minDiffRatio = Math.abs(size.height - h);
                    optimalSize = size;
                }
            }
        }
        return optimalSize;
    }

    /**
     * Limits the zoom seek bar to the camera's maximum zoom index. Without a camera the bar keeps
     * its previous maximum.
     */
    private void getMaxAvailableZoom() {
        if (mCamera != null) {
            mCamera.lock();
            Camera.Parameters cameraParameters = mCamera.getParameters();
            mZoomLimitSeekBar.setMax(cameraParameters.getMaxZoom());
        }
    }

    //--- END SETTINGS
    //--- BEGIN LIVE LESSON NETWORK Views
    CallbackManager callbackManager;
    private AccessTokenTracker fbTracker;

    LinearLayout llLoginLinearLayout;
    TextView llLoginEmailTextView;
    TextView llLoginPasswordTextView;
    LoadingButton llLoginLoginButton;
    LoadingButton llLoginRegisterButton;


    LinearLayout llCallLinearLayout;
    LoadingButton llCallCallButton;
    TextView llCallNicknameTextView;

    LinearLayout llWaitingLinearLayout;
    LinearLayout llCodeLinearLayout;
    TextView llCodeTextView;
    Button llCodeButton;
    TextView llCallIndicatorTextView;

    LinearLayout llLogoutLinearLayout;
    TextView llLogoutNicknameTextView;
    TextView llLogoutNameTextView;
    Button llLogoutButton;

    LinearLayout llRegisterLinearLayout;
    TextView llRegisterEmailTextView;
    TextView llRegisterPasswordTextView;
    TextView llRegisterNameTextView;
    TextView llRegisterNicknameTextView;
    Button llRegisterRegisterButton;
    Button llRegisterReturnButton;

    private LiveLessonAPIClient llApiClient;
    final LiveLessonApiClientInterface llACI;

    //--- END LIVE LESSON NETWORK Views


    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: " + this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: " + this);

        // Setting this stops settingsSetHandler from posting itself again.
        isDestroying = true;
        simpleLogger.insertLog("APP", "clean out");

        if(fbTracker != null) fbTracker.stopTracking();

        stopLeScan();
        mHandler.removeCallbacks(() -> {

        });
        mCameraHandler.removeCallbacks(() -> {

        });

        if (mCamera != null){
            mCamera.release();
        }
        simpleLogger.insertLog("Bluetooth", "DESTROYING STOP SCAN");
        simpleLogger.close();
        mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanCallback);

        // The GATT connection is disconnected before it is closed.
        if(mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        Log.d(TAG, "onActivityResult: " + this);

        super.onActivityResult(requestCode, resultCode, resultData);
        // Forwarded before the null-data check so the Facebook callback sees every result,
        // including ones with no data.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, resultData);
        }
        if (resultData == null) {
            return;
        }

        // Request 42 returns a picked storage location. Only the read and write grant bits from
        // the returned flags are passed on for persisting.
        if (requestCode == 42 && resultCode == Activity.RESULT_OK) {
            Uri treeUri = resultData.getData();
            int takeFlags = resultData.getFlags();
            int persistableUriPermissionFlags = takeFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            try {
                vsu.persistAndSaveUri(treeUri, persistableUriPermissionFlags);
            } catch (VideoStoragePermissionException e) {
                // No action needed
            }
        }
    }


    private void initWebRtcViews() {

        localVideoView = findViewById(R.id.local_gl_surface_view);
        Log.d(TAG, "initViews: " + localVideoView);

        // login
        llLoginLinearLayout = findViewById(R.id.linearLayout_ll_login);
        llLoginEmailTextView = findViewById(R.id.ll_login_email);
        llLoginPasswordTextView = findViewById(R.id.ll_login_password);
        llLoginLoginButton = findViewById(R.id.ll_login_login);
        llLoginRegisterButton = findViewById(R.id.ll_login_register);
        // Fields are prefilled from the last saved login and callee.
        llLoginEmailTextView.setText(sharedPref.getString("ll_login", ""));
        llLoginPasswordTextView.setText(sharedPref.getString("ll_password", ""));

        // call
        llCallLinearLayout = findViewById(R.id.linearLayout_ll_call);
        llCallCallButton = findViewById(R.id.ll_call_button);
        llCallNicknameTextView = findViewById(R.id.ll_call_nickname);
        llCallNicknameTextView.setText(sharedPref.getString("ll_callee", ""));

        // logout
        llLogoutLinearLayout = findViewById(R.id.linearLayout_ll_logout);
        llLogoutNicknameTextView = findViewById(R.id.ll_logout_nickname);
        llLogoutNameTextView = findViewById(R.id.ll_logout_name);
        llLogoutButton = findViewById(R.id.ll_logout_button);

        // register
        llRegisterLinearLayout = findViewById(R.id.linearLayout_ll_register);
        llRegisterEmailTextView = findViewById(R.id.ll_register_email);
        llRegisterPasswordTextView = findViewById(R.id.ll_register_password);
        llRegisterNameTextView = findViewById(R.id.ll_register_name);
        llRegisterNicknameTextView = findViewById(R.id.ll_register_nickname);
        llRegisterRegisterButton = findViewById(R.id.ll_register_register_button);
        llRegisterReturnButton = findViewById(R.id.ll_register_return_button);

        // calling
        llWaitingLinearLayout = findViewById(R.id.linearLayout_ll_waiting_robot);

        llCodeLinearLayout = findViewById(R.id.linearLayout_ll_code);
        llCodeTextView = findViewById(R.id.ll_code_code);
        llCodeButton = findViewById(R.id.ll_code_validate);

        llCallIndicatorTextView = findViewById(R.id.ll_call_indicator);

        this.llApiClient = new LiveLessonAPIClient(this, null, llACI);
        this.llApiClient.setToken(sharedPref.getString("ll_token", ""));

        // Runs after the saved token has been set on the client.
        this.llApiClient.connectGetProfile();

        // Runs only after every live lesson view above has been looked up.
        initLiveLessonConnectHandlers();
    }

}

package com.zalnomex.pixemapp;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.github.faucamp.simplertmp.RtmpHandler;
import com.zalnomex.pixemapp.social.SocialDelegate;
import com.zalnomex.pixemapp.social.SocialUrlDelegate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.ossrs.yasea.SrsEncodeHandler;
import net.ossrs.yasea.SrsRecordHandler;
import org.webrtc.PeerConnection;

/**
 * This activity handles RTMP, recording, encoding, signaling and social callbacks, and owns the
 * settings pane whose values persist through sharedPref.
 */
public class CameraView extends AppCompatActivity
        implements
        RtmpHandler.RtmpListener,
        SrsRecordHandler.SrsRecordListener,
        SrsEncodeHandler.SrsEncodeListener,
        SignalingClient.SignalingInterface,
        SocialDelegate,
        SocialUrlDelegate {

    private static final String TAG = CameraView.class.getSimpleName();

    /**
     * This maps call quality names such as mCurrentCallResolution to parameter maps. The call
     * quality spinner reads the "bitrate" entry.
     */
    private static final Map<String, Map<String, Long>> callResolutionMap = createCallResolutionMap();
    private String mCurrentCallResolution = "HIGH";

    public Camera mCamera = null;

    private final Handler mCameraHandler = new Handler();

    private boolean bleRec = false;

    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;

    private EditText defaultTitleField;

    PeerConnection localPeer;

    private ConstraintLayout mLivePaneBgLayout;
    private ConstraintLayout mLiveLessonPaneLayout;


    private ImageView mImageViewAutoZoom;
    private Switch mAutoZoomASwitch;
    private Switch mStoreTracksASwitch;
    private Switch mEndlessRotationASwitch;
    private Switch mStopModeASwitch;
    private Switch mPixemModeSwitch;
    private SeekBar mSPMDSeekBar;
    private SeekBar mSDTSeekBar;
    private SeekBar mZoomLimitSeekBar;
    private Button mFileDestination;

    private LinearLayout mStoreTracksLinearLayout;
    private LinearLayout mEndlessRotationLinearLayout;

    private LinearLayout mStopPositionMeanDurationLinearLayout;
    private LinearLayout mStopDistanceThresholdLinearLayout;

    private LinearLayout mStopModeLinearLayout;
    private LinearLayout mPixemModeLinearLayout;
    private LinearLayout mSmoothnessLinearLayout;

    private TextView mZoomLimitValTextView;
    private TextView mSPMDValTextView;
    private TextView mSDTValTextView;

    /**
     * A value of 3 or more adds the running-robot warning to the PIXEM mode dialog.
     */
    private int mRbtState = 0;


    private Spinner mQualitySpinner;
    private Spinner mCallQualitySpinner;
    final ArrayList<String> Qualities = new ArrayList<String>();
    final ArrayList<String> callQualities = new ArrayList<String>();
    private Spinner mUnitSpinner;
    private Spinner mSmoothnessSpinner;
    private String mCurrentResolution = "FULL HD";
    private String mCurrentUnit = "m";

    private boolean mAutoZoomIsOn = true;
    private boolean mDefaultAutoZoom = true;


    /**
     * The starting value is larger than any real zoom index. It is clamped to the camera's maximum
     * once its parameters are read.
     */
    private int mCurrentZoomLimitIdx = 1000;
    private int mLastFramePercent = 50;

    private boolean restartInPixioMode = false;
    private boolean restartInPixem = false;

    private boolean hasStoreTrack = false;
    private boolean hasEndlessRotation = false;
    private boolean hasStopMode = false;
    private boolean hasTrackingSmoothness = false;
    private boolean hasSPMD = false;
    private boolean hasSDT = false;
    private boolean hasPxSysVer = false;
    private boolean hasPixemMode = false;

    private boolean _hasStoreTrack = false;
    private boolean _hasEndlessRotation = false;
    private boolean _hasStopMode = false;
    private boolean _hasTrackingSmoothness = false;
    private boolean _hasSPMD = false;
    private boolean _hasSDT = false;
    private boolean _hasPxSysVer = false;
    private boolean _hasPixemMode = false;

    private boolean settingsStarted = false;

    /**
     * Formats the interval between two times given in seconds as hh:mm:ss.
     */
    public String getIntervalFormatted(long start, long end) {
        // Example: start 0, end 3725 gives 01:02:05. Hours do not wrap at 24 and can exceed two
        // digits. An end before start gives negative fields.
        long different = end - start;

        long secondsInHour = 60 * 60;
        long secondsInMinute = 60;

        long elapsedHours = different / secondsInHour;
        different = different % secondsInHour;

        long elapsedMinutes = different / secondsInMinute;
        different = different % secondsInMinute;

        long elapsedSeconds = different;

        return String.format(Locale.getDefault(), "%02d:%02d:%02d", elapsedHours, elapsedMinutes, elapsedSeconds);
    }


    /**
     * This resets both the plain and underscore flag sets together. A new flag must be added to
     * both sets.
     */
    public void clearBtStgState() {
        hasEndlessRotation = false;
        hasSDT = false;
        hasSPMD = false;
        hasStopMode = false;
        hasStoreTrack = false;
        hasTrackingSmoothness = false;
        hasPxSysVer = false;
        hasPixemMode = false;

        _hasEndlessRotation = false;
        _hasSDT = false;
        _hasSPMD = false;
        _hasStopMode = false;
        _hasStoreTrack = false;
        _hasTrackingSmoothness = false;
        _hasPxSysVer = false;
        _hasPixemMode = false;
    }

    public static void enableDisableView(View view, boolean enabled) {
        view.setEnabled(enabled);

        // Only TextView descendants (including Button, Switch and EditText) are dimmed to half
        // alpha. Containers and ImageViews change only their enabled state.
        if(view instanceof TextView && !enabled) {
            view.setAlpha(0.5f);
        }
        if(view instanceof TextView && enabled) {
            view.setAlpha(1f);
        }
        // This recurses so every nested child of a settings row follows the same state.
        if ((view instanceof ViewGroup)) {
            ViewGroup group = (ViewGroup)view;
            for ( int idx = 0; idx < group.getChildCount(); idx++) {
                enableDisableView(group.getChildAt(idx), enabled);
            }
        }
    }

    public void enableDisableSettingsBle(boolean isEnabled) {

        enableDisableView(mStoreTracksLinearLayout, isEnabled);
        enableDisableView(mEndlessRotationLinearLayout, isEnabled);
        enableDisableView(mStopModeLinearLayout, isEnabled);
        enableDisableView(mSmoothnessLinearLayout, isEnabled);
        enableDisableView(mStopPositionMeanDurationLinearLayout, isEnabled);
        enableDisableView(mStopDistanceThresholdLinearLayout, isEnabled);
        enableDisableView(mPixemModeLinearLayout, isEnabled);
    }


    /**
     * initialize all the settings menu, as well as the settings spinner.
     */
    private void initSettingsMenu() {
        // sharedPref and editor must already be set before this runs, because initSettingsValues
        // reads and writes through them. Every view must be looked up before initSettingsValues
        // attaches listeners.
        mStoreTracksLinearLayout = findViewById(R.id.linearLayoutSettings_StoreTracks);
        mEndlessRotationLinearLayout = findViewById(R.id.linearLayoutSettings_EndlessRot);
        mStopModeLinearLayout = findViewById(R.id.linearLayoutSettings_StopMode);
        mSmoothnessLinearLayout = findViewById(R.id.linearLayoutSettings_Smoothness);
        mStopPositionMeanDurationLinearLayout = findViewById(R.id.linearLayoutSettings_SPMD);
        mStopDistanceThresholdLinearLayout = findViewById(R.id.linearLayoutSettings_SDT);
        mPixemModeLinearLayout = findViewById(R.id.linearLayoutSettings_PixemMode);

        mZoomLimitValTextView = findViewById(R.id.textViewZoomLimitVal);
        mSPMDValTextView = findViewById(R.id.textViewSPMDVal);
        mSDTValTextView = findViewById(R.id.textViewSDTVal);

        mAutoZoomASwitch = findViewById(R.id.switchAutoZoom);
        mEndlessRotationASwitch = findViewById(R.id.switchEndlessRot);
        mStoreTracksASwitch = findViewById(R.id.switchStoreTracks);
        mStopModeASwitch = findViewById(R.id.switchStopMode);
        mPixemModeSwitch = findViewById(R.id.switchPixemMode);

        mZoomLimitSeekBar = findViewById(R.id.seekBarZoomLimit);

        mSPMDSeekBar = findViewById(R.id.seekBarSPMD);
        mSPMDSeekBar.setMax(100);

        mSDTSeekBar = findViewById(R.id.seekBarSDT);
        mSDTSeekBar.setMax(30);

        mQualitySpinner = findViewById(R.id.spinnerQuality);
        mCallQualitySpinner = findViewById(R.id.spinnerCallQuality);
        mUnitSpinner = findViewById(R.id.spinnerUnit);
        mSmoothnessSpinner = findViewById(R.id.spinnerSmoothness);
        mFileDestination = findViewById(R.id.stg_record_dest);
        defaultTitleField = (EditText) findViewById(R.id.textViewDefaultTitleSocialField);

        // The device-dependent rows start disabled.
        enableDisableSettingsBle(false);
        initSettingsValues();
    }

    /**
     * init the settings values, and set listeners on seekbars, spinners and switches
     */
    private void initSettingsValues() {

        defaultTitleField.setText(sharedPref.getString("livestream_default_title","MOVE 'N APP live stream"));
        defaultTitleField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This saves synchronously on every keystroke. The TextWatcher is added after
                // setText, so the loaded title is not written back.
                editor.putString("livestream_default_title", defaultTitleField.getText().toString());
                editor.commit();
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        mFileDestination.setOnClickListener((view) -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.putExtra(Intent.EXTRA_SHOW_ADVANCED, true);

            // The chosen tree comes back through the activity result under request code 42.
            startActivityForResult(intent, 42);
        });

        String unit = sharedPref.getString("unit", "m");

        List<String> unitItemList = new ArrayList<>();
        List<String> smoothnessItemList = new ArrayList<>();

        //region [Video Quality catalog]
        ArrayAdapter<String> aa = new ArrayAdapter(this,android.R.layout.simple_spinner_item,Qualities);

        mQualitySpinner.setAdapter(aa);

        mQualitySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View arg1, int pos, long arg3)
            {
                // Spinners report a selection after setAdapter and setSelection during setup.
                // Until settingsStarted is true, that initial callback must not persist the value,
                // change the preview or stop recording.
                if (!settingsStarted)
                    return;
                mCurrentResolution = parent.getItemAtPosition(pos).toString();
                UpdateVideoPreview(0);
                editor.putString("quality", parent.getItemAtPosition(pos).toString());
                editor.commit();
                // StopRecord is posted, so it runs after this callback returns, on the looper of
                // the thread that built mCameraHandler.
                mCameraHandler.post(() -> {
                    bleRec = false;
                    StopRecord();
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        mQualitySpinner.setSelection(0);
        //endregion

        //region [Call Quality catalog]
        ArrayAdapter<String> callQualityAdapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item,callQualities);

        mCallQualitySpinner.setAdapter(callQualityAdapter);

        mCallQualitySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View arg1, int pos, long arg3)
            {
                if (!settingsStarted)
                    return;
                mCurrentCallResolution = parent.getItemAtPosition(pos).toString();
                Map<String, Long> callResolution = callResolutionMap.get(mCurrentCallResolution);
                // An unknown quality name or a missing "bitrate" entry returns before the choice
                // is saved.
                if (callResolution == null)
                    return;

                Long bitrate = callResolution.get("bitrate");

                if (bitrate == null)
                    return;

                // This goes through the Long's text, so a bitrate above Integer.MAX_VALUE throws
                // NumberFormatException. The same value is used for min, current and max.
                int ib = Integer.parseInt(bitrate.toString());
                if (localPeer != null) {
                    localPeer.setBitrate(ib, ib, ib);
                }

                editor.putString("ll_quality", parent.getItemAtPosition(pos).toString());
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        //endregion

        //region [Unit catalog]
        unitItemList.add("m");
        unitItemList.add("ft");

        // indexOf returns -1 if the stored unit is neither "m" nor "ft".
        int unitItemListPos = unitItemList.indexOf(unit);
        mUnitSpinner.setAdapter(new ArrayAdapter(this,android.R.layout.simple_spinner_item,unitItemList));
        mUnitSpinner.setSelection(unitItemListPos);

        mUnitSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View arg1, int pos, long arg3)
            {
                if (!settingsStarted)
                    return;
                mCurrentUnit = parent.getItemAtPosition(pos).toString();
                editor.putString("unit", parent.getItemAtPosition(pos).toString());
                editor.commit();

                // This redraws the last frame position so distances appear in the newly chosen
                // unit.
                setCurrentFrame(mLastFramePercent);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        //endregion

        //region [ Smoothness catalog ]
        smoothnessItemList.add("Hard");
        smoothnessItemList.add("Smooth");
        smoothnessItemList.add("Super Smooth");



        mSmoothnessSpinner.setAdapter(new ArrayAdapter(this,android.R.layout.simple_spinner_item,smoothnessItemList));


        // Unlike the other spinners, this one has no settingsStarted check. Every selection,
        // including the one delivered after setAdapter, sends the index (0 Hard, 1 Smooth, 2 Super
        // Smooth).
        mSmoothnessSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View arg1, int pos, long arg3)
            {

                sendBleCommand("c_stg_trk_smt", Integer.valueOf(pos).toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        //endregion

        mZoomLimitSeekBar.setProgress(mCurrentZoomLimitIdx);
        if (mCamera != null) {
            // The camera is locked before getParameters, both here and in the seek bar callbacks.
            mCamera.lock();
            Camera.Parameters params = mCamera.getParameters();
            if (params != null) {
                // This clamps the index to [0, maxZoom]. getZoomRatios holds maxZoom + 1 entries,
                // so the lookup below stays in range. With the default of 1000, the limit becomes
                // the camera's maximum zoom.
                mCurrentZoomLimitIdx = Math.min(params.getMaxZoom(), Math.max(mCurrentZoomLimitIdx, 0));
                mZoomLimitSeekBar.setProgress(mCurrentZoomLimitIdx);
                int maxZoomLimtRatioInt = params.getZoomRatios().get(mCurrentZoomLimitIdx);
                // Zoom ratios are hundredths, so 250 is shown as "x2.5".
                float maxZoomLimtRatioFloat = maxZoomLimtRatioInt / 100f;

                mZoomLimitValTextView.setText(String.format(Locale.getDefault(),"x%.1f", maxZoomLimtRatioFloat));
            }
        }
        mZoomLimitSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // While dragging, only the label follows the bar. The index is stored, and
                // zoomLimitIdx is saved, only when tracking stops.
                if (!fromUser)
                    return;
                if (mCamera != null) {
                    mCamera.lock();
                    Camera.Parameters params = mCamera.getParameters();
                    int maxZoomLimtRatioInt = params.getZoomRatios().get(i);
                    float maxZoomLimtRatioFloat = maxZoomLimtRatioInt / 100f;
                    mZoomLimitValTextView.setText(String.format(Locale.getDefault(),"x%.1f", maxZoomLimtRatioFloat));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int i = seekBar.getProgress();
                mCurrentZoomLimitIdx=i;
                if (mCamera != null) {
                    mCamera.lock();
                    Camera.Parameters params = mCamera.getParameters();
                    int maxZoomLimtRatioInt = params.getZoomRatios().get(i);
                    float maxZoomLimtRatioFloat = maxZoomLimtRatioInt / 100f;
                    mZoomLimitValTextView.setText(String.format(Locale.getDefault(),"x%.1f", maxZoomLimtRatioFloat));
                }
                editor.putInt("zoomLimitIdx",i);
                editor.commit();
            }
        });

        mSPMDSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                if (!fromUser)
                    return;
                // Progress 0..100 is shown as 0.0..10.0 with a fixed " m" label. The command sends
                // the raw integer.
                mSPMDValTextView.setText(String.format(Locale.getDefault(),"%.1f m", (float) i / 10 ));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int i = seekBar.getProgress();

                sendBleCommand("c_stg_stp_dur", Integer.valueOf(i).toString());
                mSPMDValTextView.setText(String.format(Locale.getDefault(),"%.1f m", (float) i / 10 ));
            }
        });

        mSDTSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                if (!fromUser)
                    return;
                // Distances are in tenths of a metre, with a floor of 7. Progress 3 is shown and
                // sent as 7, which is 0.7 m, or 2.3 ft in feet mode. The command always carries
                // the raw tenths, whatever unit is shown.
                if (i < 7)
                    i = 7;
                float v = (float) i / 10;

                if (mCurrentUnit.contains("ft"))
                    v *= 3.28084f;

                mSDTValTextView.setText(String.format(Locale.getDefault(),"%.1f ", v)+mCurrentUnit);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int i = seekBar.getProgress();
                if (i < 7)
                    i = 7;
                sendBleCommand("c_stg_stp_dst", Integer.valueOf(i).toString());
                float v = (float) i / 10;
                if (mCurrentUnit.contains("ft"))
                    v *= 3.28084f;
                mSDTValTextView.setText(String.format(Locale.getDefault(),"%.1f ", v)+mCurrentUnit);
            }
        });

        // The saved state is restored before the listener is attached, so the restore does not run
        // the listener. mAutoZoomIsOn and the icon keep their own values until the user toggles
        // the switch.
        mAutoZoomASwitch.setChecked(sharedPref.getBoolean("AutoZoom", true));
        mAutoZoomASwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mDefaultAutoZoom = isChecked;
            mAutoZoomIsOn = isChecked;

            if (mAutoZoomIsOn) {
                mImageViewAutoZoom.setImageResource(R.drawable.ic_autozoom_on);
            } else {
                mImageViewAutoZoom.setImageResource(R.drawable.ic_autozoom_off);
            }
            editor.putBoolean("AutoZoom",mDefaultAutoZoom);
            editor.commit();
        });
        mStoreTracksASwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            sendBleCommand("c_stg_log_pos", isChecked ? "1" : "0");
        });

        mEndlessRotationASwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The value is inverted: turning endless rotation on sends "0" to disable the angle
            // limit, and turning it off sends "1".
            sendBleCommand("c_stg_anglim_ena", isChecked ? "0" : "1");
        });

        mStopModeASwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            sendBleCommand("c_stg_stp_ena", isChecked ? "1" : "0");
        });

        mPixemModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
        });

        // The real work is on click rather than on checked-change, so the setChecked call that
        // Cancel uses to revert the switch does not open this dialog again. The checked-change
        // listener above is left empty.
        mPixemModeSwitch.setOnClickListener((view)    -> {
            boolean isChecked = ((Switch) view).isChecked();

            Log.d(TAG, "onCheckedChanged: send ciommand : c_pxm_mode," + (isChecked ? "1" : "0"));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Your PIXIO will restart in "+(isChecked ? "PIXEM" : "PIXIO")+" mode.\nAre you sure?");
            builder.setTitle("Restart in "+(isChecked ? "PIXEM" : "PIXIO")+" mode");

            // The message set above is always replaced here. A state of 3 or more adds the warning
            // about the running robot.
            if (mRbtState >= 3) {
                builder.setMessage("Do you want to restart your robot in " + (!isChecked ? "PIXIO" : "PIXEM") + " mode ?\nNote: The robot is currently running.\nPlease turn OFF the watch first. Then, after restart, you must target the beacon 1  before turning ON the watch !");
            } else {
                builder.setMessage("Do you want to restart your robot in " + (!isChecked ? "PIXIO" : "PIXEM") + " mode ?");
            }

            // OK only records the requested mode in restartInPixioMode and restartInPixem, which
            // are always opposite. No command is sent from this dialog.
            builder.setPositiveButton("OK", (dialog, which) -> {
                restartInPixioMode = !isChecked;
                restartInPixem = isChecked;
            });

            builder.setNegativeButton("Cancel", ( dialog,  which) -> mPixemModeSwitch.setChecked(!isChecked));
            builder.show();
        });
    }

    /**
     * setting the version dynamically.
     */
    private void getVersionInfo() {
        String version = "";
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package lookup fails, the version stays empty and the label reads "App Ver. :
            // ".
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView verTV = (TextView)findViewById(R.id.textView_stg_ver);
        String verLabel = "App Ver. : "+version;
        verTV.setText(verLabel);
    }

    private void openLiveLessonPane() {
        // Alpha is zeroed before the view becomes visible, so the dimmed background fades in
        // instead of flashing.
        mLivePaneBgLayout.setAlpha(0f);
        mLivePaneBgLayout.setVisibility(View.VISIBLE);
        mLivePaneBgLayout.animate().alpha(0.5f).setDuration(250).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The pane starts off-screen by one background width and then slides to 0. The
                // width is read after the fade, when the background has been laid out.
                mLiveLessonPaneLayout.setTranslationX(mLivePaneBgLayout.getWidth());
                mLiveLessonPaneLayout.setVisibility(View.VISIBLE);
                mLiveLessonPaneLayout.animate().translationX(0);
                mLiveLessonPaneLayout.animate().setDuration(250).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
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
}

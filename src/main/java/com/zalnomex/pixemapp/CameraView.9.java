package com.zalnomex.pixemapp;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.github.faucamp.simplertmp.RtmpHandler;
import com.zalnomex.pixemapp.loadingbutton.LoadingButton;
import com.zalnomex.pixemapp.social.Privacy;
import com.zalnomex.pixemapp.social.SocialAdapter;
import com.zalnomex.pixemapp.social.SocialDelegate;
import com.zalnomex.pixemapp.social.SocialNetwork;
import com.zalnomex.pixemapp.social.SocialUrlDelegate;
import com.zalnomex.pixemapp.social.networks.Facebook;
import com.zalnomex.pixemapp.social.networks.Google;
import com.zalnomex.pixemapp.social.networks.Twitch;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import net.ossrs.yasea.SrsCameraView;
import net.ossrs.yasea.SrsEncodeHandler;
import net.ossrs.yasea.SrsPublisher;
import net.ossrs.yasea.SrsRecordHandler;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

public class CameraView extends AppCompatActivity implements RtmpHandler.RtmpListener, SrsRecordHandler.SrsRecordListener, SrsEncodeHandler.SrsEncodeListener, SignalingClient.SignalingInterface, SocialDelegate, SocialUrlDelegate {
    private static final String TAG = CameraView.class.getSimpleName();

    /**
     * This may be called off the UI thread, so the toast goes through runOnUiThread and the view
     * changes are posted to mHandler. The peer and the renderer are closed right away, and the UI
     * and camera preview are restored 1 s later.
     */
    public void didReceiveEndCall() {
        runOnUiThread(() -> Toast.makeText(CameraView.this, "Connection Closed By Peer", Toast.LENGTH_LONG).show());
        if (localPeer != null) {
            simpleLogger.insertLog("LiveLessonCOM - LL", "Close From Remote");
            localPeer.close();
            localPeer = null;
        }
        if (vfer != null) {
            vfer.stopAndRelease(mVFRRecordHandler);
        }
        mHandler.postDelayed(() -> {
            llCallIndicatorTextView.setVisibility(View.GONE);
            llCallButtonCall();
            localVideoView.setVisibility(View.GONE);
            llStopped();

            checkCameraHardware(this);
            UpdateVideoPreview(Camera.CameraInfo.CAMERA_FACING_FRONT);
            UpdateVideoPreview(Camera.CameraInfo.CAMERA_FACING_BACK);
        }, 1000);
        // Clearing room after emitting endcall leaves the signaling client with no active room.
        if (sClient != null && sClient.socket != null) {
            sClient.socket.emit("endcall");
            sClient.room = null;
        }
    }

    LoadingButton llCallCallButton;
    private boolean llInProgress = false;

    SimpleLogger simpleLogger;

    private SurfaceViewRenderer localVideoView;

    CallbackManager callbackManager;

    /**
     * Handler() binds to the looper of the thread that builds the activity, which is the main
     * thread, so posted tasks may touch views.
     */
    private final Handler mHandler = new Handler();

    /**
     * These maps are keyed by BLE device name and are only written inside runOnUiThread, so plain
     * HashMaps are not shared across threads.
     */
    private final HashMap<String, BluetoothDevice> listDevice = new HashMap<>();
    private final HashMap<String, Integer> listRssi = new HashMap<>();
    /**
     * This counts how many scan results have been seen for each device name.
     */
    private final HashMap<String, Integer> listCount = new HashMap<>();

    private int mCurrentOrientation = 0;

    List<SocialNetwork> socials = new ArrayList<>();

    private boolean isPublishing = false;
    private boolean isPublishingReadyRec = false;
    private boolean isStreamingActive = false;
    /**
     * This is set through retrieveMLiveId and handed to the network's stopStream when the stream
     * ends.
     */
    private String mLiveId;
    private SrsPublisher mPublisher;
    private Privacy selectedPrivacy;
    PeerConnection localPeer;
    private final SignalingClient sClient;
    private final VideoFileRendererB.VFRRecordHandler mVFRRecordHandler;
    private ListView mListView;
    SocialAdapter socialAdapter;
    private LoadingButton mGoLiveButton;
    private LinearLayout mPrivacySegment;
    private Button mPrivacyButton0;
    private Button mPrivacyButton1;
    private Button mPrivacyButton2;
    private TextView mPrivacyTitle;
    private ImageView mLiveSocialImageView;
    private ConstraintLayout mLiveIndicatorLayout;
    TextView llCallIndicatorTextView;
    private SrsCameraView srsCamView;
    private VideoFileRendererB vfer;
    public Camera mCamera = null;



    public void didConnect(SocialNetwork socialNetwork) {
        Log.d(TAG, "DidConnect");
        socialNetwork.setIsConnected(true);
        // This relies on getNumber() matching the network's position in socials. getSocials builds
        // Facebook, Google, Twitch as 0, 1, 2, so adding or reordering networks must keep the two
        // in step.
        this.socials.set(socialNetwork.getNumber(), socialNetwork);
        this.updateSocialListView();
    }

    public void didDisconnect(SocialNetwork socialNetwork) {
        socialNetwork.setIsSelected(false);
        socialNetwork.setIsConnected(false);
        this.socials.set(socialNetwork.getNumber(), socialNetwork);
        this.updateSocialListView();
    }

    public void errorWithMessage(String errorMessage) {
        Log.d(TAG, "ErrorWithMessage");
        mLiveIndicatorLayout.setVisibility(View.GONE);
        onRtmpDisconnected();


        // This is an exact string match. Any other wording of the message falls through to a plain
        // toast.
        if (Objects.equals(errorMessage, "You're not authorized to stream on YouTube. Have you activated it?")) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(errorMessage).setTitle("Error");
            alertDialog.setPositiveButton("Go on my YouTube settings", (dialog, which) -> {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://youtube.com/features"));
                startActivity(i);
            });


            alertDialog.setNegativeButton("Cancel", (dialog, which) -> {

            });

            AlertDialog alertDialog1 = alertDialog.create();
            alertDialog1.show();
        } else {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    public void returnLoginButton(LoginButton loginButton) {
        // Each call replaces callbackManager, so only the most recently registered button gets its
        // results forwarded.
        callbackManager = CallbackManager.Factory.create();

        // Callback registration
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d("CameraView", "onSuccess: FB");
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email");
                GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me", parameters, HttpMethod.GET, response -> {
                    Log.d("CameraView", "onCompleted: " + response);
                    JSONObject jsonObject;
                    try {
                        jsonObject = response.getJSONObject();
                        // Index 0 is Facebook because of the order in getSocials.
                        SocialNetwork theNetwork = socials.get(0);
                        // A null JSON body still marks the network as connected, just without a
                        // nickname. If getString throws, the catch skips didConnect and the
                        // network stays disconnected.
                        if (jsonObject != null) {
                            theNetwork.setNickname(jsonObject.getString("name"));
                        }
                        didConnect(theNetwork);
                    } catch (Exception e) {
                        Log.d("CameraView", "onCompleted: ERROR : " + e);
                        e.printStackTrace();
                    }
                });

                request.executeAsync();

            }

            @Override
            public void onCancel() {
                Log.d("CameraView", "onCancel: FB");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d("CameraView", "onError: FB");
                Log.d("CameraView", exception.toString());
            }
        });
    }

    /**
     * Both tasks are posted with the same 2000 ms delay on this thread's looper, so they run in
     * posting order: the preview camera is swapped for the publisher's camera before startPublish.
     * Giving the second task a shorter delay would publish before the camera is started.
     */
    public void streamWithUrl(String stringUrl) {
        Log.d(TAG, "Stream With URL : " + stringUrl);
        StopRecord();
        isStreamingActive = false;
        isPublishingReadyRec = false;
        // isPublishing is set before the delayed work starts, so any list refresh during the 2 s
        // wait already shows the social list as disabled.
        isPublishing = true;
        new Handler().postDelayed(() -> {
            Log.d(TAG, "Post Delay 1");
            // The preview camera is released before the publisher opens its own, because a camera
            // device can be held by only one client at a time.
            mCamera.stopPreview();
            mCamera.release();
            FrameLayout frameLayout = findViewById(R.id.camera_preview);
            frameLayout.removeAllViews();
            frameLayout.setVisibility(View.GONE);
            srsCamView.setVisibility(View.VISIBLE);
            mPublisher.setPreviewResolution(854, 480);
            mPublisher.setOutputResolution(854, 480);
            mPublisher.setVideoSDMode();
            mPublisher.setScreenOrientation(Configuration.ORIENTATION_LANDSCAPE);
            mPublisher.startCamera();
            // From here mCamera refers to the publisher's camera, not the one that was just
            // released.
            mCamera = mPublisher.getCamera();
            mCamera.setDisplayOrientation(mCurrentOrientation);
            UpdateVideoPreview2(Camera.CameraInfo.CAMERA_FACING_FRONT);
            UpdateVideoPreview2(Camera.CameraInfo.CAMERA_FACING_BACK);
        }, 2000);
        new Handler().postDelayed(() -> {
            Log.d(TAG, "Post Delay 2");
            mPublisher.startPublish(stringUrl);
        }, 2000);
    }

    public void retrieveMLiveId(String mLiveId) {
        this.mLiveId = mLiveId;
    }

    public void streamIsActive() {
        Log.d(TAG, "streamIsActive");
        isStreamingActive = true;
        mLiveIndicatorLayout.setVisibility(View.VISIBLE);
        mLiveIndicatorLayout.setAlpha(1);
        mGoLiveButton.hideLoading();
        endStreamButton();
        closeLivePane();
    }

    public void stopStream() {
        Log.d(TAG, "stopStream");
    }

    private void updateSocialListView() {
        Log.d(TAG, "updateSocialListView");
        // The list is disabled while publishing. Re-setting the adapter below makes the ListView
        // rebuild its rows with that state.
        socialAdapter.setIsDisabled(isPublishing);

        runOnUiThread(() -> {
            mListView.setAdapter(socialAdapter);
        });
    }

    private void disableListViewInteraction() {
        socialAdapter.setIsDisabled(true);
        runOnUiThread(() -> {
            mPrivacyButton0.setEnabled(false);
            mPrivacyButton1.setEnabled(false);
            mPrivacyButton2.setEnabled(false);
            mListView.setAdapter(socialAdapter);
        });
    }

    private void enableListViewInteraction() {
        socialAdapter.setIsDisabled(false);
        runOnUiThread(() -> {
            mPrivacyButton0.setEnabled(true);
            mPrivacyButton1.setEnabled(true);
            mPrivacyButton2.setEnabled(true);
            mListView.setAdapter(socialAdapter);
        });
    }

    private List<SocialNetwork> getSocials() {
        List<SocialNetwork> socials = new ArrayList<>();

        socials.add(new Facebook(getResources()));
        socials.add(new Google(getResources(), this, this, this, this));
        socials.add(new Twitch(getResources(), getApplicationContext(), this));

        return socials;
    }

    public void openTwitchOauth() {
        Log.d(TAG, "openTwitchOauth");
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://id.twitch.tv/oauth2/authorize?client_id=YOUR_TWITCH_CLIENT_ID&redirect_uri=zalnomex://logintwitch&response_type=token&scope=channel_read"));
        startActivity(i);
    }

    public void checkSocial(SocialNetwork socialNetwork, Boolean checked) {
        SocialNetwork tmpSocial;
        if (checked) {
            for (int i = 0; i < socials.size(); i++) {
                tmpSocial = socials.get(i);
                // Selection is exclusive: every other network, matched by name ignoring case, is
                // cleared first, so getCurrentSocial finds at most one.
                if (!tmpSocial.getNetwork().equalsIgnoreCase(socialNetwork.getNetwork())) {
                    tmpSocial.setIsSelected(false);
                    socials.set(tmpSocial.getNumber(), tmpSocial);
                }
            }
            socialNetwork.setIsSelected(true);
            socials.set(socialNetwork.getNumber(), socialNetwork);
            mGoLiveButton.setText("STREAM NOW ON " + socialNetwork.getPublicName());
            enableStreamButton();
            updatePrivacy(socialNetwork);
        } else {
            Log.d(TAG, "checkSocial");
            socialNetwork.setIsSelected(false);
            socials.set(socialNetwork.getNumber(), socialNetwork);
            mGoLiveButton.setText("STREAM NOW");
            disableStreamButton();
            updatePrivacy(null);
        }

        updateSocialListView();
    }

    private void stopSocialStream() {
        SocialNetwork socialNetwork = getCurrentSocial();
        // This does nothing unless a publish is running. The publisher restarts its camera so the
        // preview continues after the stream stops.
        if (isPublishing) {
            mListView.setEnabled(true);
            if (socialNetwork != null)
                socialNetwork.stopStream(this, mLiveId);
            mPublisher.stopPublish();
            mPublisher.startCamera();
            isPublishing = false;
            enableStreamButton();
            closeLivePane();
        }
    }

    private void updatePrivacy(SocialNetwork socialNetwork) {
        List<Privacy> privacyList = new ArrayList<>();

        if (socialNetwork != null) {
            privacyList = socialNetwork.getPrivacy();
        }


        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);


        // An empty list hides the segment. A non-empty list must hold at least three entries,
        // because indexes 0 to 2 are read below.
        if(privacyList.size() == 0) {
            mPrivacyTitle.setText("");
            mPrivacySegment.setVisibility(View.GONE);
            selectedPrivacy = null;
            // The heights are in raw pixels. On a 1920 px tall display the list is 1780 px without
            // the privacy segment and 1680 px with it, leaving 100 px for the segment.
            mListView.getLayoutParams().height = size.y - 140;
        }
        else
        {
            mListView.getLayoutParams().height = size.y - 240;
            mPrivacyTitle.setText(socialNetwork.getPublicName() + " privacy");
            mPrivacySegment.setVisibility(View.VISIBLE);
            mPrivacyButton0.setText(privacyList.get(0).getDisplayName());
            mPrivacyButton1.setText(privacyList.get(1).getDisplayName());
            mPrivacyButton2.setText(privacyList.get(2).getDisplayName());
            // Each newly selected network starts on its first privacy option.
            selectedPrivacy = privacyList.get(0);
            updateSegmentPrivacy();
        }

    }

    public void clickPrivacyButton(View view) {
        Log.d(TAG, "clickPrivacyButton");
        if (getCurrentSocial() == null) {
            return;
        }

        List<Privacy> privacyList = getCurrentSocial().getPrivacy();
        // An unknown view id leaves the current selection unchanged.
        switch (view.getId()) {
            case R.id.privacy_button_0:
                selectedPrivacy = privacyList.get(0);
                break;
            case R.id.privacy_button_1:
                selectedPrivacy = privacyList.get(1);
                break;
            case R.id.privacy_button_2:
                selectedPrivacy = privacyList.get(2);
                break;
        }

        this.updateSegmentPrivacy();
    }

    /**
     * This needs a non-null selectedPrivacy. The highlight follows the Privacy's own number, not
     * its list position, and a number outside 0 to 2 changes no button.
     */
    private void updateSegmentPrivacy() {
        Log.d(TAG, "UpdateSegment With : " + selectedPrivacy.getNumber());
        switch (selectedPrivacy.getNumber()) {
            case 0: {
                mPrivacyButton0.setBackgroundResource(R.layout.btn_segment_selected);
                mPrivacyButton0.setTextColor(Color.WHITE);
                mPrivacyButton1.setBackgroundResource(R.layout.btn_segment);
                mPrivacyButton1.setTextColor(Color.rgb(128, 128, 128));
                mPrivacyButton2.setBackgroundResource(R.layout.btn_segment);
                mPrivacyButton2.setTextColor(Color.rgb(128, 128, 128));
                break;
            }

            case 1: {
                mPrivacyButton0.setBackgroundResource(R.layout.btn_segment);
                mPrivacyButton0.setTextColor(Color.rgb(128, 128, 128));
                mPrivacyButton1.setBackgroundResource(R.layout.btn_segment_selected);
                mPrivacyButton1.setTextColor(Color.WHITE);
                mPrivacyButton2.setBackgroundResource(R.layout.btn_segment);
                mPrivacyButton2.setTextColor(Color.rgb(128, 128, 128));
                break;
            }
            case 2: {
                mPrivacyButton0.setBackgroundResource(R.layout.btn_segment);
                mPrivacyButton0.setTextColor(Color.rgb(128, 128, 128));
                mPrivacyButton1.setBackgroundResource(R.layout.btn_segment);
                mPrivacyButton1.setTextColor(Color.rgb(128, 128, 128));
                mPrivacyButton2.setBackgroundResource(R.layout.btn_segment_selected);
                mPrivacyButton2.setTextColor(Color.WHITE);
                break;
            }
        }
    }

    private void disableStreamButton() {
        Log.d(TAG, "disableStreamButton");
        mGoLiveButton.setButtonColor(Color.WHITE);
        mGoLiveButton.setTextColor(Color.LTGRAY);
        mGoLiveButton.setEnabled(false);
        mGoLiveButton.setButtonText("STREAM NOW");
        mGoLiveButton.setShadowEnabled(false);
        // A shadow color of 0 is fully transparent in ARGB.
        mGoLiveButton.setShadowColor(0);
    }

    private void enableStreamButton() {
        updateSocialListView();

        mPrivacyButton0.setEnabled(true);
        mPrivacyButton1.setEnabled(true);
        mPrivacyButton2.setEnabled(true);

        String buttonText = "STREAM NOW";
        if (getCurrentSocial() != null) {
            buttonText += " ON " + getCurrentSocial().getPublicName();
        }

        mGoLiveButton.setButtonText(buttonText);
        mGoLiveButton.setButtonColor(Color.WHITE);
        mGoLiveButton.setShadowEnabled(true);
        // This orange, rgb(240, 141, 52), is the accent shared by the enabled, live and end-call
        // button states.
        mGoLiveButton.setShadowColor(Color.rgb(240, 141, 52));
        mGoLiveButton.setTextColor(Color.rgb(240, 141, 52));
        mGoLiveButton.setEnabled(true);
    }

    private void endStreamButton() {
        Log.d(TAG, "endStreamButton");
        updateSocialListView();
        mPrivacyButton0.setEnabled(false);
        mPrivacyButton1.setEnabled(false);
        mPrivacyButton2.setEnabled(false);
        mGoLiveButton.setButtonColor(Color.rgb(240, 141, 52));
        mGoLiveButton.setShadowEnabled(true);
        mGoLiveButton.setShadowColor(Color.rgb(240, 141, 52));
        mGoLiveButton.setTextColor(Color.WHITE);
        mGoLiveButton.setEnabled(true);
        mGoLiveButton.setButtonText("END LIVE");
    }

    private void llCallButtonCall() {
        Log.d(TAG, "llCallButtonCall");
        llCallCallButton.setEnabled(true);
        llCallCallButton.hideLoading();
        llCallCallButton.setButtonColor(Color.WHITE);
        llCallCallButton.setShadowEnabled(true);
        llCallCallButton.setShadowColor(Color.rgb(240, 141, 52));
        llCallCallButton.setTextColor(Color.rgb(240, 141, 52));
        llCallCallButton.setButtonText("CALL");
    }

    /**
     * Unlike llCallButtonEndCall, this touches views directly, so it must be called on the UI
     * thread.
     */
    private void llCallButtonCalling() {
        Log.d(TAG, "llCallButtonCalling");
        llCallCallButton.showLoading();
        llCallCallButton.setEnabled(false);
        llCallCallButton.setButtonColor(Color.WHITE);
        llCallCallButton.setShadowEnabled(true);
        llCallCallButton.setShadowColor(Color.rgb(240, 141, 52));
        llCallCallButton.setTextColor(Color.rgb(240, 141, 52));
    }

    /**
     * This is wrapped in runOnUiThread, so it can be called from signaling threads.
     */
    private void llCallButtonEndCall() {
        Log.d(TAG, "llCallButtonEndCall");
        runOnUiThread(() -> {
            llCallCallButton.hideLoading();
            llCallCallButton.setEnabled(true);
            llCallCallButton.setButtonColor(Color.rgb(240, 141, 52));
            llCallCallButton.setShadowEnabled(true);
            llCallCallButton.setShadowColor(Color.rgb(240, 141, 52));
            llCallCallButton.setTextColor(Color.WHITE);
            llCallCallButton.setButtonText("END CALL");
        });
    }

    /**
     * This returns the first selected network, or null when none is selected.
     */
    private SocialNetwork getCurrentSocial() {
        SocialNetwork tmpSocial;
        for (int i = 0; i < socials.size(); i++) {
            tmpSocial = socials.get(i);
            if (tmpSocial.getIsSelected()) {
                return tmpSocial;
            }
        }
        return null;
    }

    private void llStarted() {
        Log.d(TAG, "llStarted");
        llInProgress = true;
        // The social image is dimmed to 30 % while a call is in progress and restored to full
        // opacity in llStopped.
        mLiveSocialImageView.setAlpha((float) 0.3);
    }

    private void llStopped() {
        Log.d(TAG, "llStopped");
        llInProgress = false;
        mLiveSocialImageView.setAlpha((float) 1);
    }

    /**
     * The RTMP, record and encode callbacks below are required by the listener interfaces, and
     * their events are ignored.
     */
    @Override
    public void onRtmpAudioStreaming() {

    }

    @Override
    public void onRtmpVideoStreaming() {

    }

    @Override
    public void onRtmpAudioBitrateChanged(double bitrate) {

    }

    @Override
    public void onRtmpVideoFpsChanged(double fps) {

    }

    @Override
    public void onRtmpVideoBitrateChanged(double bitrate) {

    }

    @Override
    public void onRecordPause() {

    }

    @Override
    public void onRecordResume() {

    }

    @Override
    public void onNetworkWeak() {

    }

    @Override
    public void onNetworkResume() {

    }

    @Override
    public void onEncodeIllegalArgumentException(IllegalArgumentException e) {

    }

    public void onRemoteHangUp(String msg) {

    }

    @Override
    public void onTryToStart() {

    }

    interface ProcessingMethod {
        void method(String message);
    }

    /**
     * This holds the activity weakly so a scanner that keeps the callback does not keep a finished
     * activity alive. Results that arrive after it is collected are dropped.
     */
    private static final class LeScanCallbackClass extends ScanCallback {
        private final WeakReference<CameraView> mAct;
        private final Context mContext;

        public LeScanCallbackClass(CameraView cameraView, Context ctx) {
            mAct = new WeakReference<>(cameraView);
            mContext = ctx;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            CameraView cameraView = mAct.get();
            if (cameraView == null) {
                return;
            }

            // Values are read from the result on the scan thread and only used after posting to
            // the UI thread.
            String deviceName = result.getDevice().getName();
            Integer rssi = result.getRssi();
            BluetoothDevice tmpBluetoothDevice = result.getDevice();

            cameraView.runOnUiThread(() -> {
                // unnamed devices are skipped
                if (deviceName != null && Pattern.matches("P[a-fA-F0-9]{4}[pms]", deviceName)) {
                    Log.d(TAG, "onScanResult: " + deviceName);
                    // A later sighting overwrites the stored device and RSSI, so only the latest
                    // values are kept.
                    cameraView.listDevice.put(deviceName, tmpBluetoothDevice);
                    cameraView.listRssi.put(deviceName, rssi);

                    // if we never encountered to this device, let's init its count
                    if (!cameraView.listCount.containsKey(deviceName))
                        cameraView.listCount.put(deviceName, 1);
                        // otherwise let's increase the count
                    else {
                        Integer count = cameraView.listCount.get(deviceName);
                        if (count != null) {
                            cameraView.listCount.put(deviceName, count + 1);
                        }
                    }
                }
            });
        }
    }
}

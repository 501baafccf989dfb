package com.zalnomex.pixemapp;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.github.faucamp.simplertmp.RtmpHandler;
import com.zalnomex.pixemapp.loadingbutton.LoadingButton;
import com.zalnomex.pixemapp.social.SocialDelegate;
import com.zalnomex.pixemapp.social.SocialUrlDelegate;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import net.ossrs.yasea.SrsEncodeHandler;
import net.ossrs.yasea.SrsRecordHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Capturer;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class CameraView extends AppCompatActivity implements RtmpHandler.RtmpListener,
                                                             SrsRecordHandler.SrsRecordListener,
                                                             SrsEncodeHandler.SrsEncodeListener,
                                                             SignalingClient.SignalingInterface,
                                                             SocialDelegate,
                                                             SocialUrlDelegate {

    private static final String TAG = CameraView.class.getSimpleName();
    final CameraVideoCapturer.CameraEventsHandler cameraEventsHandler;

    final List<PeerConnection.IceServer> peerIceServers;
    PeerConnection localPeer;

    String pxSysUid;
    private String pxSysUid_checked;
    private LiveLessonAPIClient llApiClient;

    EglBase rootEglBase;
    PeerConnectionFactory peerConnectionFactory;
    VideoCapturer videoCapturerAndroid;
    MediaConstraints audioConstraints;
    VideoSource videoSource;
    VideoTrack localVideoTrack;
    AudioSource audioSource;
    AudioTrack localAudioTrack;

    private boolean webrtcVideoInitialized;

    private SurfaceViewRenderer localVideoView;


    SharedPreferences.Editor editor;
    int logoutoutputupdatecount;

    SimpleLogger simpleLogger;

    LinearLayout llLoginLinearLayout;
    LinearLayout llRegisterLinearLayout;
    LinearLayout llCallLinearLayout;
    LinearLayout llCodeLinearLayout;
    LinearLayout llLogoutLinearLayout;
    LinearLayout llWaitingLinearLayout;

    TextView llLoginEmailTextView;
    TextView llLoginPasswordTextView;
    LoadingButton llLoginLoginButton;
    LoadingButton llLoginRegisterButton;

    TextView llRegisterNameTextView;
    TextView llRegisterEmailTextView;
    TextView llRegisterPasswordTextView;
    TextView llRegisterNicknameTextView;
    Button llRegisterReturnButton;
    Button llRegisterRegisterButton;

    TextView llCallNicknameTextView;
    LoadingButton llCallCallButton;
    TextView llCallIndicatorTextView;

    TextView llCodeTextView;
    Button llCodeButton;

    Button llLogoutButton;

    private final SignalingClient sClient;

    public Camera mCamera = null;
    public CameraPreview mPreview = null;

    private final Handler mHandler = new Handler();

    private final VideoFileRendererB.VFRRecordHandler mVFRRecordHandler;

    private boolean callStarted = false;
    private String mCurrentCallResolution = "HIGH";
    private VideoFileRendererB vfer;

    private static final Map<String, Map<String, Long>> callResolutionMap = createCallResolutionMap();

    private void checkRobotIsInArray()
    {
        if (pxSysUid != null && llApiClient.dataObject != null && !pxSysUid_checked.equals(pxSysUid)) {
            Log.d(TAG, "checkRobotIsInArray: \n" + pxSysUid + '\n' + pxSysUid_checked + '\n' + pxSysUid_checked.equals(pxSysUid));
            pxSysUid_checked = pxSysUid;
            boolean found = false;
            try {
                JSONArray orders = llApiClient.dataObject.getJSONArray("orders");
                for (int i = 0; i < orders.length(); i++) {
                    JSONObject order = orders.getJSONObject(i);
                    if (order.getString("robot_id").equals(pxSysUid)) {
                        found = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            llWaitingLinearLayout.setVisibility(View.GONE);
            if (found) {
                llCodeLinearLayout.setVisibility(View.GONE);
                llCallLinearLayout.setVisibility(View.VISIBLE);
            } else {
                llCodeLinearLayout.setVisibility(View.VISIBLE);
                llCallLinearLayout.setVisibility(View.GONE);
            }
        }
    }

    private void initLiveLessonConnectHandlers()
    {
        llLoginLoginButton.setOnClickListener(v -> {
            llApiClient.login(llLoginEmailTextView.getText().toString(), llLoginPasswordTextView.getText().toString());
            editor.putString("ll_login", llLoginEmailTextView.getText().toString());
            editor.putString("ll_password", llLoginPasswordTextView.getText().toString());
            editor.commit();
        });

        llLoginRegisterButton.setOnClickListener(v -> {
            llRegisterLinearLayout.setVisibility(View.VISIBLE);
            llLoginLinearLayout.setVisibility(View.GONE);
        });

        llRegisterRegisterButton.setOnClickListener(v -> llApiClient.register(llRegisterEmailTextView.getText().toString(), llRegisterPasswordTextView.getText().toString(), llRegisterNameTextView.getText().toString(), llRegisterNicknameTextView.getText().toString()));

        llRegisterReturnButton.setOnClickListener(v -> {
            llRegisterLinearLayout.setVisibility(View.GONE);
            llLoginLinearLayout.setVisibility(View.VISIBLE);
        });

        llLogoutButton.setOnClickListener(v -> {
            llLogoutLinearLayout.setVisibility(View.GONE);
            llLoginLinearLayout.setVisibility(View.VISIBLE);
            editor.putString("ll_token", "");
            editor.commit();
        });

        llCallCallButton.setOnClickListener(v -> {

            if (!llCallCallButton.getText().equals("CALL")) {
                llCallButtonCalling();
                if (sClient != null) {
                    if (sClient.socket != null) {
                        sClient.socket.emit("endcall");
                        sClient.room = null;
                    }
                }
                if (localPeer != null) {
                    if (localPeer.iceConnectionState() != null) {
                        if (localPeer.iceConnectionState().equals(PeerConnection.IceConnectionState.CONNECTED)) {
                            localPeer.close();
                            localPeer = null;
                            llCallIndicatorTextView.setVisibility(View.GONE);
                            llCallButtonCall();
                            llStopped();
                            return;
                        }
                    }
                }
                if (vfer != null) {
                    vfer.stopAndRelease(mVFRRecordHandler);
                }
                int stopCallHangDelay = 1000;
                mHandler.postDelayed(() -> {
                    llCallIndicatorTextView.setVisibility(View.GONE);
                    llCallButtonCall();
                    localVideoView.setVisibility(View.GONE);
                    llStopped();
                    checkCameraHardware(CameraView.this);
                    UpdateVideoPreview(Camera.CameraInfo.CAMERA_FACING_FRONT);
                    UpdateVideoPreview(Camera.CameraInfo.CAMERA_FACING_BACK);
                }, stopCallHangDelay);
                llCallButtonCall();
                llStopped();

                return;
            }

            stopSocialStream();

            if (callStarted) return;
            callStarted = true;


            llCallButtonCalling();
            llStarted();
            llApiClient.call(llCallNicknameTextView.getText().toString());
            editor.putString("ll_callee", llCallNicknameTextView.getText().toString());
            editor.commit();
        });

        llCodeButton.setOnClickListener(v -> {
            if (pxSysUid == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("Error");
                builder.setMessage("An error occured : missing robot id. " + "Retry");
                builder.create().show();
                return;
            }

            if (!Pattern.matches("[a-fA-F0-9]{8}", pxSysUid)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("Error");
                builder.setMessage("An error occured : bad robot id " + pxSysUid + " . " + "Retry");
                builder.create().show();
                return;
            }
            llApiClient.addOrderKey(llCodeTextView.getText().toString(), pxSysUid, Settings.Secure.getString(this.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
        });
    }

    private void initWebrtcVideos() {
        if (!webrtcVideoInitialized) {
            rootEglBase = EglBase.create();
            localVideoView.init(rootEglBase.getEglBaseContext(), null);
            localVideoView.setZOrderMediaOverlay(true);
        }
        localVideoView.setVisibility(View.VISIBLE);
        mPreview.setVisibility(View.GONE);

        webrtcVideoInitialized = true;
    }

    private void setPeerIceServers(JSONObject serversObject) {
        try {
            String stun = serversObject.getString("stun");
            PeerConnection.IceServer peerIceServer = PeerConnection.IceServer.builder(stun).createIceServer();
            peerIceServers.add(peerIceServer);

            String turn = serversObject.getString("turn");
            PeerConnection.IceServer turnIceServer = PeerConnection.IceServer.builder(turn).setUsername(serversObject.getString("username")).setPassword(serversObject.getString("password")).createIceServer();
            peerIceServers.add(turnIceServer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find back facing camera
        Logging.d(TAG, "Looking for front facing cameras.");
        for (final String deviceName : deviceNames) {
            if (enumerator.isBackFacing(deviceName)) {
                Logging.d(TAG, "Creating front facing camera capturer." + deviceName);
                final VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, cameraEventsHandler);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Back facing camera not found, try the others
        Logging.d(TAG, "Looking for other cameras.");
        for (final String deviceName : deviceNames) {
            if (!enumerator.isBackFacing(deviceName)) {
                Logging.d(TAG, "Creating other camera capturer.");
                final VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, cameraEventsHandler);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    public void startWebRtc() {
        StopRecord();

        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this).createInitializationOptions());

        final PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        final DefaultVideoEncoderFactory defaultVideoEncoderFactory = new DefaultVideoEncoderFactory(rootEglBase.getEglBaseContext(), false, true);
        final DefaultVideoDecoderFactory defaultVideoDecoderFactory = new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext());

        for (final VideoCodecInfo videoCodecInfo : defaultVideoEncoderFactory.getSupportedCodecs()) {
            Log.d(TAG, "startWebRtc: codec " + videoCodecInfo.toString());
        }
        simpleLogger.insertLog("LiveLessonCOM", "Set Connection Factory");
        peerConnectionFactory = PeerConnectionFactory
                .builder()
                .setOptions(options)
                .setVideoEncoderFactory(defaultVideoEncoderFactory)
                .setVideoDecoderFactory(defaultVideoDecoderFactory)
                .createPeerConnectionFactory();

        simpleLogger.insertLog("LiveLessonCOM", "Set Camera Capture");
        videoCapturerAndroid = createCameraCapturer(new Camera1Enumerator(false));

        SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase.getEglBaseContext());
        audioConstraints = new MediaConstraints();
        if (videoCapturerAndroid != null) {
            simpleLogger.insertLog("LiveLessonCOM", "Create Video Source");
            videoSource = peerConnectionFactory.createVideoSource(videoCapturerAndroid.isScreencast());
            videoCapturerAndroid.initialize(surfaceTextureHelper, CameraView.this, videoSource.getCapturerObserver());
        }

        localVideoTrack = peerConnectionFactory.createVideoTrack("100", videoSource);

        simpleLogger.insertLog("LiveLessonCOM", "Create Audio Source");
        audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        localAudioTrack = peerConnectionFactory.createAudioTrack("101", audioSource);

        if (videoCapturerAndroid != null) {
            simpleLogger.insertLog("LiveLessonCOM", "Start Capture");
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.release();
            }
            videoCapturerAndroid.startCapture(1280, 720, 30);
        }
        localVideoView.setVisibility(View.VISIBLE);

        // And finally, with our VideoRenderer ready, we
        // can add our renderer to the VideoTrack.
        localVideoTrack.addSink(localVideoView);

        localVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        Map<String, Long> resolutionObj = callResolutionMap.get(mCurrentCallResolution);
        if (resolutionObj == null)
        {
            return;
        }
        Long widthLong = resolutionObj.get("width");
        Long heightLong = resolutionObj.get("height");

        if (widthLong == null || heightLong == null)
        {
            return;
        }
        int width = widthLong.intValue();
        int height = heightLong.intValue();

        simpleLogger.insertLog("LiveLessonCOM", "Adapt Output Source");
        videoSource.adaptOutputFormat(width, height, 30);

        File dir = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "");
        File wire = new File(dir.getPath() + File.separator + "temp" + ".mp4");
        try {
            vfer = new VideoFileRendererB(wire.toString(), 1280, 720, rootEglBase.getEglBaseContext());
            localVideoTrack.addSink(vfer);
        } catch (Exception e) {
            e.printStackTrace();

        }

        try {
            Class<?> superclass = Camera1Capturer.class.getSuperclass();
            if (superclass == null) {
                return;
            }
            Field session = superclass.getDeclaredField("currentSession");
            Log.d(TAG, "startWebRtc: currentSessType " + session.getType());
            Log.d(TAG, "startWebRtc: currentSessDecClass" + session.getDeclaringClass());
            Field[] fields = session.getType().getDeclaredFields();
            for (Field current : fields) {
                Log.d(TAG, "startWebRtc: current fieldssss " + current.getName());
            }

        } catch (NoSuchFieldException e) {
            Log.d(TAG, "startWebRtc: no such Field");
            e.printStackTrace();
        }

        // Re-applies the output format every second while the file recording runs
        int outputUpdateDelay = 1000;
        final Handler held = new Handler();
        held.postDelayed(new Runnable() {
            @Override
            public void run() {
                Map<String, Long> resolutionObj = callResolutionMap.get(mCurrentCallResolution);
                if (resolutionObj == null)
                {
                    return;
                }
                Long widthLong = resolutionObj.get("width");
                Long heightLong = resolutionObj.get("height");

                if (widthLong == null || heightLong == null)
                {
                    return;
                }
                int width = widthLong.intValue();
                int height = heightLong.intValue();
                if (!Build.HARDWARE.equals("messi")) {
                    if (logoutoutputupdatecount % 10 == 0) {
                        simpleLogger.insertLog("LiveLessonCOM", "Adapt Output Source Update");
                    }
                    videoSource.adaptOutputFormat(width, height, 30);
                    logoutoutputupdatecount++;
                }

                boolean videoRecording = vfer != null && vfer.isRunning;

                if (videoRecording) {
                    held.postDelayed(this, outputUpdateDelay);
                }

            }
        }, outputUpdateDelay);


    }

    private void createPeerConnection() {
        Log.d(TAG, "createPeerConnection: ");
        simpleLogger.insertLog("LiveLessonCOM", "Create New Connection");
        if (localPeer != null) {
            simpleLogger.insertLog("LiveLessonCOM", "Close Existing");
            localPeer.close();
            localPeer = null;
        }
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(peerIceServers);
        simpleLogger.insertLog("LiveLessonCOM", "Create Connection");
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        configuration.enableCpuOveruseDetection = false;
        localPeer = peerConnectionFactory.createPeerConnection(configuration, new CustomPeerConnectionObserver("localPeerCreation") {
            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                super.onIceCandidate(iceCandidate);
                CameraView.this.onIceCandidateReceived(iceCandidate);
                Log.d(TAG, "onIceCandidate: " + iceCandidate);
            }

            @Override
            public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
                super.onAddTrack(rtpReceiver, mediaStreams);

            }

            @Override
            public void onAddStream(MediaStream mediaStream) {
                simpleLogger.insertLog("LiveLessonCOM", "Retrieve remote stream");
                super.onAddStream(mediaStream);
                gotRemoteStream();
                Log.d(TAG, "onAddStream: ");
                simpleLogger.insertLog("LiveLessonCOM", "Got remote stream");
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                super.onIceConnectionChange(iceConnectionState);

                if (iceConnectionState.equals(PeerConnection.IceConnectionState.CONNECTED)) {
                    runOnUiThread(()-> {
                        simpleLogger.insertLog("LiveLessonCOM", "CONNNECTED");
                        llCallIndicatorTextView.setText("Live");
                        llCallIndicatorTextView.getBackground().setTint(0xFF2ECC71);
                        llCallIndicatorTextView.setVisibility(View.VISIBLE);
                        llCallButtonEndCall();
                        llStarted();
                    });
                }
                if (iceConnectionState.equals(PeerConnection.IceConnectionState.CLOSED)) {
                    return;
                }
                if (iceConnectionState.equals(PeerConnection.IceConnectionState.FAILED)) {
                    simpleLogger.insertLog("LiveLessonCOM", "FAILED");
                    if (sClient != null) {
                        if (sClient.socket != null) {
                            sClient.reconnect();
                        }
                    }
                }
            }

        });

        Map<String, Long> resolutionObj = callResolutionMap.get(mCurrentCallResolution);
        if (resolutionObj == null)
        {
            return;
        }

        Long bitrateLong = resolutionObj.get("bitrate");

        if (bitrateLong == null)
        {
            return;
        }

        int bitrate = bitrateLong.intValue();
        if (localPeer != null) {
            simpleLogger.insertLog("LiveLessonCOM", "Set Bitrate");

            localPeer.setBitrate(bitrate, bitrate, bitrate);
        }
        addStreamToLocalPeer();
    }

    private void addStreamToLocalPeer() {
        //creating local mediastream
        simpleLogger.insertLog("LiveLessonCOM", "Add Local Stream");

        MediaStream stream = peerConnectionFactory.createLocalMediaStream("102");
        stream.addTrack(localAudioTrack);
        stream.addTrack(localVideoTrack);
        List<String> mediaStreamLabels = Collections.singletonList("ARDAMS");
        localPeer.addTrack(localAudioTrack, mediaStreamLabels);
        localPeer.addTrack(localVideoTrack, mediaStreamLabels);
    }

    private void gotRemoteStream() {
        runOnUiThread(() -> {

        });
    }

    public void onIceCandidateReceived(IceCandidate iceCandidate) {
        //we have received ice candidate. We can set it to the other peer.
        Log.d(TAG, "onIceCandidateReceived: RREEEMMMIIITTT");
        SignalingClient.getInstance().emitIceCandidate(iceCandidate);
    }


    @Override
    public void onOfferReceived(final JSONObject data) {
        try {
            createPeerConnection();
            simpleLogger.insertLog("LiveLessonCOM", "Set RDesc Off");
            localPeer.setRemoteDescription(new CustomSdpObserver("localSetRemote"), new SessionDescription(SessionDescription.Type.OFFER, data.getString("sdp")));
            doAnswer();
        } catch (JSONException e) {
        }

    }

    private void doAnswer() {
        Log.d(TAG, "doAnswer: ");
        localPeer.createAnswer(new CustomSdpObserver("localCreateAns") {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                simpleLogger.insertLog("LiveLessonCOM", "Set LDesc");
                localPeer.setLocalDescription(new CustomSdpObserver("localSetLocal"), sessionDescription);
                SignalingClient.getInstance().emitMessage(sessionDescription);
            }

            @Override
            public void onCreateFailure(String s) {
                super.onCreateFailure(s);
                simpleLogger.insertLog("LiveLessonCOM", "LDesc Ans Failure");
                Log.d(TAG, "onCreateFailure: " + s);
            }
        }, new MediaConstraints());
    }

    @Override
    public void onAnswerReceived(JSONObject data) {
        Log.d(TAG, "onAnswerReceived: RECEIVED ANSWER");
        try {
            simpleLogger.insertLog("LiveLessonCOM", "Set RDesc Ans");
            localPeer.setRemoteDescription(new CustomSdpObserver("localSetRemote"), new SessionDescription(SessionDescription.Type.fromCanonicalForm(data.getString("type").toLowerCase()), data.getString("sdp")));
            Log.d(TAG, "onAnswerReceived: RECEIVED ANSWER");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onIceCandidateReceived(JSONObject data) {
        Log.d(TAG, "onIceCandidateReceived: Received remote iceCandiadate");
        try {
            Log.d(TAG, "onIceCandidateReceived: " + data);
            simpleLogger.insertLog("LiveLessonCOM", "Add Cand");

            localPeer.addIceCandidate(new IceCandidate(data.getString("id"), data.getInt("label"), data.getString("candidate")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}

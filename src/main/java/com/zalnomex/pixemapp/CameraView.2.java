package com.zalnomex.pixemapp;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.faucamp.simplertmp.RtmpHandler;
import com.zalnomex.pixemapp.social.SocialDelegate;
import com.zalnomex.pixemapp.social.SocialUrlDelegate;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Pattern;
import net.ossrs.yasea.SrsEncodeHandler;
import net.ossrs.yasea.SrsRecordHandler;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Activity that drives streaming and recording and talks to the robot over a line-based BLE
 * protocol. Its handlers are kept in funcList.
 */
public class CameraView extends AppCompatActivity implements RtmpHandler.RtmpListener,
        SrsRecordHandler.SrsRecordListener, SrsEncodeHandler.SrsEncodeListener
        ,SignalingClient.SignalingInterface,SocialDelegate, SocialUrlDelegate {
    private static final String TAG = CameraView.class.getSimpleName();

    SharedPreferences.Editor editor;
    SimpleLogger simpleLogger;

    private boolean isRecording = false;
    private File mCurrentFile;
    private TextView mRecTextView;

    private final Handler mHandler = new Handler();
    private BluetoothGatt mBluetoothGatt = null;
    private boolean deviceIsPixio = false;
    private boolean unlockDialogIsOpen = false;

    private double bleDist = 0.0d;
    private boolean bleRec = false;
    private boolean isConnected = false;
    private int mRbtState = 0;
    private long recStartTime = 0;
    private boolean recordFromYasea = false;

    private ProgressDialog progressDialog = null;
    private ProgressDialog progressDialogRestart = null;
    private AlertDialog dialogRestartAsPixem = null;
    private boolean restartInPixioMode = false;
    private boolean restartInPixem = false;
    private boolean showChangeModeDialog = false;

    final LinkedList<String> ss;

    private final Runnable checkVersionOOD;

    boolean hasStartedBle = false;

    private boolean stgStoreTrack;
    private boolean stgEndlessRotation;
    private boolean stgStopMode;
    private boolean stgPixemMode;
    private boolean stgIsRealPixem;
    private int stgTrackingSmoothness;
    private int stgSPMD;
    private int stgSDT;
    private String pxSysVer;
    String pxSysUid;
    private String pxSysUidLog;
    private String pxSysSalt;
    private boolean pxIsUnlocked;
    private boolean pxUnlockedCheck;
    private boolean pxInvalidated;
    private boolean hasStoreTrack;
    private boolean hasEndlessRotation;
    private boolean hasStopMode;
    private boolean hasTrackingSmoothness;
    private boolean hasSPMD;
    private boolean hasSDT;
    private boolean hasPxSysVer;
    private boolean hasPixemMode;

    @Override
    public void onRtmpIllegalArgumentException(IllegalArgumentException e) {
        Log.d(TAG, "onRtmpIllegalArgumentException");
        e.printStackTrace();
    }

    @Override
    public void onRtmpIllegalStateException(IllegalStateException e) {
        Log.d(TAG, "onRtmpIllegalStateException");
    }

    @Override
    public void onRecordStarted(String msg) {
        Log.d(TAG, "onRecordStarted");
        // recordFromYasea marks that recording was started by the encoder callback. The start time
        // is kept in whole seconds since the epoch.
        isRecording = true;
        recordFromYasea = true;

        updateRecStatus(1);

        mRecTextView.setText("REC");
        mRecTextView.setTextColor(Color.RED);

        //Calcul recording time in seconds
        recStartTime = System.currentTimeMillis() / 1000;
        //existe aussi System.nanoTime() pour calculer le temps mais ça ne correspond pas au timestamp

    }

    @Override
    public void onRecordFinished(String msg) {
        Log.d(TAG, "onRecordFinished");
        updateRecStatus(0);

        mRecTextView.setText("STBY");
        mRecTextView.setTextColor(Color.GREEN);
        isRecording = false;
        // The finished file is added and the thumbnail refreshed only after the state is back to
        // standby.
        addVideo(mCurrentFile);

        //Update last video thumbnail
        setLastVideoThumbnail();
    }

    @Override
    public void onRecordIllegalArgumentException(IllegalArgumentException e) {
        Log.d(TAG, "onRecordIllegalArgumentException");
    }

    @Override
    public void onRecordIOException(IOException e) {
        Log.d(TAG, "onRecordIOException");
    }


    /**
     * Asks the robot for its uid and salt once a second, starting after 1 s. When both are known
     * the server request is made once and polling stops. If they are still missing on the sixth
     * run, key "0" is sent instead.
     */
    private void bleSetUnlockMode(final String post_string_key) {
        Runnable getkeys = new Runnable() {
            private int count = 0;
            @Override
            public void run() {
                if(++count > 5) {
                    bleSetUnlockCode("0"); //after 5 tries without uid/salt, override unlock mode with 0
                    return;
                }
                if (pxSysUid == null || pxSysSalt == null) {
                    BleWriteStr("c_pxm_unlock\n");
                    mHandler.postDelayed(this, 1000);
                } else {
                    requestUnlockCode(post_string_key);
                }
            }
        };
        this.mHandler.postDelayed(getkeys, 1000);
    }
    /**
     * Sends the key at once, then resends it every 2 s up to five more times until a status
     * reports unlocked. progressDialog must already exist, because both the stop branch here and
     * the error path dismiss it.
     */
    private void bleSetUnlockCode(String final_key) {
        String unlock_mode_string = "c_pxm_key," + final_key + "\n";
        BleWriteStr(unlock_mode_string);

        Runnable getkeyok = new Runnable() {
            private int count = 0;
            @Override
            public void run() {
                if(++count > 5 || pxIsUnlocked) { // stop retrying once unlocked or after 5 iterations
                    progressDialog.dismiss();
                    unlockDialogIsOpen = false;
                    return;
                }
                Log.d(TAG, "run: try to unlock");
                BleWriteStr(unlock_mode_string);
                mHandler.postDelayed(this, 2000);
            }
        };
        mHandler.postDelayed(getkeyok,2000);
    }
    /**
     * Compares dot-separated numbers part by part against 3.4, and a missing part counts as 0. So
     * "3" is below 3.4, while "3.4.1" and "3.10" pass. Parts after the second are never read. Null
     * or non-numeric input returns false.
     */
    private boolean versionIsGreaterOrEqualThan(String test_string){
        try {
            String[] pxv = test_string.split("\\.");
            String[] compv = "3.4".split("\\.");
            for (int i = 0; i < compv.length; i++) {
                int pxvn = 0;
                if (pxv.length > i) {
                    pxvn = Integer.parseInt(pxv[i]);
                }
                //if less : return false
                //if greater, return true
                //if equal, continue
                int cvn = Integer.parseInt(compv[i]);
                if (pxvn < cvn) return false;
                if (pxvn > cvn) return true;
            }
            return true;
        }catch (Exception e){
            return false;
        }
    }
    private void requestUnlockCode(final String keyCode){
        RequestQueue queue = Volley.newRequestQueue(this);
        String url ="https://store.example/pixemupgrades/register";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "onResponse");
                        try {
                            JSONArray arr = new JSONArray(response);
                            Log.d(TAG, "onResponse: array of " + arr.length());
                            // The reply must be a JSON array whose first element is the code.
                            // Setting restartInPixem lets the next unlocked status start the
                            // restart into mode 1.
                            bleSetUnlockCode(arr.getString(0)); //first key is the unlocking code
                            restartInPixem = true;
                        } catch (JSONException e) {
                            showErrorDialog(4);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            progressDialog.dismiss();
            // Volley's NoConnectionError is a NetworkError and its ClientError is a ServerError,
            // so the subclasses must be tested before their parents or they would get the parent's
            // dialog. Other error types show no dialog at all.
            if(error instanceof NoConnectionError) {
                showErrorDialog(1);
            }else if(error instanceof TimeoutError){
                showErrorDialog(5);
            }else if(error instanceof ClientError){
                showErrorDialog(8);
            }else if(error instanceof ServerError){
                showErrorDialog(4);
            }else if(error instanceof AuthFailureError){
                showErrorDialog(6);
            }else if(error instanceof NetworkError){
                showErrorDialog(5);
            }
            // This runs after every error, shown or not, so the robot always receives a key and
            // the retry loop always ends by closing progressDialog.
            bleSetUnlockCode("0"); //if it failed, override unlock mode with 0
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Sent as POST form fields. Both values come from the robot and are guaranteed
                // non-null only when called from bleSetUnlockMode.
                params.put("rnd", pxSysSalt);
                params.put("uid", pxSysUid);
                params.put("key", keyCode);
                return params;
            }
        };

        queue.add(stringRequest);
    }

    private boolean netErrorDialogOpen = false;

    private void showErrorDialog(int errorCode) {
        // Only one error dialog is shown at a time, and later errors are dropped until OK clears
        // the flag.
        if(netErrorDialogOpen) return;
        final String eCode;
        final String message;
        switch (errorCode){
            case 1: eCode = "ERR_CODE_01"; message = "No internet connection detected";break;
            case 2: eCode = "ERR_CODE_02"; message = "PIXIO upgrade validation key is no longer valid."
                    +"\nPlease contact support.";break;
            case 3: eCode = "ERR_CODE_03"; message = "Your robot firmware is out of date."
                    +"\nPlease update your Robot/Beacon/Watch firmwares to the last version.";break;
            case 4: eCode = "ERR_CODE_04"; message = "Server error.\nPlease try again or contact support.";break;
            case 5: eCode = "ERR_CODE_05"; message = "Server request timeout.\nPlease try again or contact support.";break;
            case 6: eCode = "ERR_CODE_06"; message = "Unlock key is invalid or already used with an other PIXIO Robot.\nPlease contact support.";break;
            case 8: eCode = "ERR_CODE_08"; message = "Client Error.\nPlease contact support.";break;
            default: eCode = "ERR_CODE_-1"; message = "Unknown Error";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final TextView errorMsg = new TextView(this);
        errorMsg.setText(eCode);
        builder.setMessage(message + "\n\n" + eCode)
                .setTitle("Error");

        builder.setPositiveButton("OK", (DialogInterface dialog, int id) -> {
            unlockDialogIsOpen = false;
            netErrorDialogOpen = false;
        });
        builder.setOnCancelListener((DialogInterface dialogInterface) -> {/* do nothing */});
        final AlertDialog dialog = builder.create();


        // Shown on the UI thread because network callbacks also call this method. The flag is set
        // only when the dialog is actually shown.
        runOnUiThread(()->{
            if(!isFinishing()){
                dialog.show();
                netErrorDialogOpen = true;
            }
        });
    }

    interface ProcessingMethod{
        void method(String responseString);
    }
    private final HashMap<String,ProcessingMethod> funcList;

    /**
     * Maps each BLE command name to the handler for its value string. Clearing first means a
     * second call replaces the handlers instead of adding to them.
     */
    private void initMapFunc(){
        funcList.clear();

        // Keys that arrive while no GATT connection exists are ignored and not echoed.
        funcList.put("c_conKey", (String k)->{
            if(mBluetoothGatt == null)  return;

            // Save BLE key
            editor.putString("blekey", k);
            // commit() writes synchronously, so the key is stored before it is echoed back.
            editor.commit();

            simpleLogger.insertLog("Bluetooth","RECEIVE KEY");
            // Build key response
            String str = "\nc_conKey,"+k+"\n";
            simpleLogger.insertLog("Bluetooth","CONFIRM KEY");
            Log.d(TAG, "method: Key Received");
            // Send key response
            BleWriteStr(str);
        });

        funcList.put("c_rec", (String res)->{
            try {
                bleRec = Integer.parseInt(res) == 1;
                // Only the first c_rec after hasStartedBle is cleared starts a session: it resets
                // the version, sends the clock and starts the version timeout.
                if(!hasStartedBle){
                    pxSysVer = ""; //reset before setting it
                    showChangeModeDialog = true;
                    hasStartedBle = true;
                    isConnected = true;
                    //Set date
                    simpleLogger.insertLog("Bluetooth","DATA EXCHANGE");
                    Date d = new Date();
                    // Packs the local time into a 32-bit FAT/DOS timestamp: years since 1980 in
                    // bits 25-31, month 1-12 in bits 21-24, day in 16-20, hour in 11-15, minute in
                    // 5-10 and seconds halved in 0-4. getYear() counts from 1900 and getMonth()
                    // from 0, which is why 1900 is added and 1 is added to the month.
                    int time = (d.getYear()+1900-1980)<<25;
                    time |= (d.getMonth()+1)<<21;
                    time |= (d.getDate())<<16;
                    time |= (d.getHours())<<11;
                    time |= (d.getMinutes())<<5;
                    // Only 5 bits are left for seconds, so they are stored halved and odd seconds
                    // are lost. For example 14:05:47 packs its time part as 14<<11 | 5<<5 | 23.
                    time |= d.getSeconds()>>1;
                    // %08x always gives 8 hex digits. Once the year field sets bit 31 the int is
                    // negative, and %x prints its two's-complement bits, so the width stays 8.
                    String tc = String.format("%08x", time);
                    BleWriteStr("c_date,"+tc+"\n");

                    // checkVersionOOD fires 6 s later unless a c_sys_ver message cancels it first.
                    mHandler.removeCallbacks(checkVersionOOD);
                    if(deviceIsPixio) mHandler.postDelayed(checkVersionOOD, 6000);
                }
            } catch (NumberFormatException e) {
                Log.d(TAG, "c_rec func NumberFormatException :" + e);
                // An unparsable value drops the BLE link, which makes mBluetoothGatt required
                // here.
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            }
        });

        funcList.put("c_dist", (String distCm)->{
            try {
                // The value is in centimetres, so "250" becomes 2.5 m. A bad value keeps the
                // previous distance.
                bleDist = Double.parseDouble(distCm) / 100;  // distance to target in meters
            } catch (NumberFormatException e) {
                Log.d(TAG, "c_dist func NumberFormatException :" + e);
            }

        });
        funcList.put("c_led", (String r)->{

        });
        funcList.put("c_bat", (String r)->{

        });
        // Each has* flag records that the robot reported that setting. The value and flag change
        // only when the number parses.
        funcList.put("c_stg_stp_ena", (String res)->{
            try {
                stgStopMode = Integer.parseInt(res) == 1;  // Stop mode
                hasStopMode = true;
            } catch (NumberFormatException e) {
                Log.d(TAG, "c_stg_stp_ena func NumberFormatException :" + e);
            }
        });

        funcList.put("c_stg_stp_dst", (String res)->{
            try {
                stgSDT = Integer.parseInt(res);  //Stop mode distance threshold
                hasSDT = true;
            } catch (NumberFormatException e) {
                Log.d(TAG, "c_stg_stp_dst func NumberFormatException :" + e);
            }
        });

        funcList.put("c_stg_stp_dur", (String res)->{
            try {
                stgSPMD = Integer.parseInt(res);  //Stop mode duration
                hasSPMD = true;
            } catch (NumberFormatException e) {
                Log.d(TAG, "c_stg_stp_dur func NumberFormatException :" + e);
            }
        });

        funcList.put("c_stg_trk_smt", (String res)->{
            try {
                stgTrackingSmoothness = Integer.parseInt(res);  // Robot tracking smoothness
                hasTrackingSmoothness = true;
            } catch (NumberFormatException e) {
                Log.d(TAG, "c_stg_trk_smt func NumberFormatException :" + e);
            }
        });

        funcList.put("c_stg_anglim_ena", (String res)->{
            try {
                // Inverted on purpose: 0 means endless rotation is on.
                stgEndlessRotation = Integer.parseInt(res) == 0;  // angle limit disabled (0) means endless rotation
                hasEndlessRotation = true;
            } catch (NumberFormatException e) {
                Log.d(TAG, "c_stg_anglim_ena func NumberFormatException :" + e);
            }
        });

        funcList.put("c_stg_log_pos", (String res)->{
            try {
                stgStoreTrack = Integer.parseInt(res) == 1;  // Store track
                hasStoreTrack = true;
            } catch (NumberFormatException e) {
                Log.d(TAG, "c_stg_log_pos func NumberFormatException :" + e);
            }
        });

        funcList.put("c_sys_state", (String res)->{
            try{
                mRbtState = Integer.parseInt(res);
            } catch (NumberFormatException e) {
                Log.d(TAG, "c_sys_state func NumberFormatException :" + e);
            }
        });


        funcList.put("c_rbrdy", (String res)->{
        });

        funcList.put("c_wtrdy", (String res)->{
        });

        funcList.put("c_mtislt", (String res)->{
        });

        funcList.put("c_pxm_code", (String currentCode)->{
            Log.d(TAG, "method: currentCode "+currentCode);
        });

        funcList.put("c_pxm_salt", (String salt)->{
            Log.d(TAG, "method: salt "+salt);
            pxSysSalt = salt;
        });

        funcList.put("c_pxm_sts", (String res)->{
            int result;
            try{
                result = Integer.parseInt(res);
            }catch(Exception e){
                Log.d(TAG, "method: culk_pxm : parse int failed");
                return;
            }
            // Status bits: bit 0 is unlocked, bit 1 sets stgIsRealPixem and bit 2 sets
            // stgPixemMode. For example "5" means unlocked, mode bit on and real bit off, while
            // "1" means unlocked only. The upper bits are read only when bit 0 is set, so a locked
            // status keeps the previous values.
            pxIsUnlocked = (result&0b1) == 1;
            if(pxIsUnlocked) {
                stgPixemMode = ((Integer.parseInt(res) >> 2) & 1) == 1;
                stgIsRealPixem = ((Integer.parseInt(res) >> 1) & 1) == 1;
                hasPixemMode = true;
            }

            if(stgIsRealPixem|| stgPixemMode)
                showChangeModeDialog = false;
            if(dialogRestartAsPixem ==null) {
                //change dialog message
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setTitle("Restart in PIXEM mode ")
                        .setMessage("Do you want to restart your robot in PIXEM mode ?" +
                                "\n"
                                + "Note: The robot is currently running.\n" +
                                "Please turn OFF the watch first. Then, " +
                                "after restart, you must target the beacon 1" +
                                "  before turning ON the watch !");
                builder.setPositiveButton("YES", (dialog, which) -> {
                    restartInPixem = true;
                    showChangeModeDialog = false;
                });
                builder.setNegativeButton("Cancel", (dialog, which) -> {
                    showChangeModeDialog = false;
                });
                dialogRestartAsPixem = builder.create();

            }
            // The dialog is built once and then only shown or hidden to match
            // showChangeModeDialog, so repeated status messages never stack copies of it.
            if(showChangeModeDialog && !dialogRestartAsPixem.isShowing())
                dialogRestartAsPixem.show();
            if(!showChangeModeDialog && dialogRestartAsPixem.isShowing())
                dialogRestartAsPixem.dismiss();
            // A system state of 3 or more gets the longer text that asks for the watch to be
            // turned off first.
            if(pxIsUnlocked && mRbtState>=3)
                dialogRestartAsPixem.setMessage("Do you want to restart your robot in PIXEM mode ?" +
                        "\n"
                        + "Note: The robot is currently running.\n" +
                        "Please turn OFF the watch first. Then, " +
                        "after restart, you must target the beacon 1" +
                        "  before turning ON the watch !");
            else if (pxIsUnlocked)
                dialogRestartAsPixem.setMessage("Do you want to restart your robot in PIXEM mode ?");

            // While invalidated, each status that still reports unlocked repeats the lock command.
            // The flag is cleared only once the robot reports locked.
            if(pxIsUnlocked && pxInvalidated){
                BleWriteStr("c_pxm_lock\n");
            }else if(!pxIsUnlocked && pxInvalidated){
                pxInvalidated = false;
            }
            // The restart is a handshake spread over several status messages. The mode command is
            // sent while the old mode is still reported, and the next status with the new mode
            // ends it.
            if(pxIsUnlocked && restartInPixioMode && stgPixemMode){
                sendBleCommand("c_pxm_mode","0");
                if(progressDialogRestart==null||!progressDialogRestart.isShowing()) {
                    progressDialogRestart = new ProgressDialog(this);
                    progressDialogRestart.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialogRestart.setTitle("Restarting in PIXIO mode");
                    progressDialogRestart.setMessage("Waiting for Robot connection\nIf it doesn't connect itself, please briefly press robot's power button.\nThe app will be closed.");
                    progressDialogRestart.setIndeterminate(true);
                    progressDialogRestart.setCanceledOnTouchOutside(false);
                    progressDialogRestart.show();
                }
                sendBleCommand("c_pxm_mode","0");
            }else if(pxIsUnlocked&&!stgPixemMode&&restartInPixioMode){
                if(progressDialogRestart!=null && progressDialogRestart.isShowing())
                progressDialogRestart.dismiss();
                restartInPixioMode=false;
                finish();
            }
            if(pxIsUnlocked&&restartInPixem && !stgPixemMode){
                sendBleCommand("c_pxm_mode","1");
                if(progressDialogRestart==null||!progressDialogRestart.isShowing()) {
                    progressDialogRestart = new ProgressDialog(this);
                    progressDialogRestart.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialogRestart.setTitle("Restarting in PIXEM mode");
                    progressDialogRestart.setMessage("Waiting for Robot connection\nIf it doesn't connect itself, please briefly press robot's power button.");
                    progressDialogRestart.setIndeterminate(true);
                    progressDialogRestart.setCanceledOnTouchOutside(false);
                    progressDialogRestart.show();
                }
                sendBleCommand("c_pxm_mode","1");
            }else if(pxIsUnlocked&&stgPixemMode&&restartInPixem){
                if (progressDialogRestart!=null&&progressDialogRestart.isShowing()) progressDialogRestart.dismiss();
                restartInPixem=false;
            }

            // The check is repeated on each status message until a reply parses. pxUnlockedCheck
            // stays false after network errors or bad JSON, so it is retried when the next status
            // arrives.
            if(pxIsUnlocked && pxSysUid !=null && !pxUnlockedCheck && !stgIsRealPixem){
                RequestQueue queue = Volley.newRequestQueue(this);
                String url ="https://store.example/pixemupgrades/check";
                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                        response -> {
                            try {
                                JSONArray arr = new JSONArray(response);
                                // A false first element means the server rejected this uid. The
                                // robot is locked and pxInvalidated keeps the lock command being
                                // sent until a status reports locked.
                                if (!arr.getBoolean(0)) {
                                    BleWriteStr("c_pxm_lock\n");
                                    showErrorDialog(2);
                                    pxInvalidated = true;
                                    showChangeModeDialog = false;

                                    dialogRestartAsPixem.dismiss(); // close dialog when unable to unlock PIXEM
                                }
                                pxUnlockedCheck = true;
                            } catch (JSONException e){
                                //do nothing, just wait
                            }
                        }, error -> {
                                    Log.d(TAG, "onErrorResponse: " + error );
                                    // do nothing, just wait till next try
                }){
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("uid", pxSysUid);
                        return params;
                    }
                };

                queue.add(stringRequest);
            }
            // unlockDialogIsOpen keeps repeated status messages from opening more key prompts. It
            // is cleared by cancel, by a network error dialog's OK, or when the unlock retries
            // end.
            if (deviceIsPixio
                    && unlockDialogIsOpen == false
                    && pxIsUnlocked == false
                    && hasPxSysVer
                    && versionIsGreaterOrEqualThan(pxSysVer)) {

                //Pixio mode and locked !
                unlockDialogIsOpen = true;
                //ask input unlock key
                AlertDialog.Builder builderInput = new AlertDialog.Builder(this);
                SpannableString message = new SpannableString("Please insert the PIXIO upgrade validation key.\nBuy the PIXIO to PIXEM upgrade at https://store.example/");

                // call Linkify.addLinks here if you want to linkify more
                // than just web URL
                Linkify.addLinks(message, Linkify.WEB_URLS);

                builderInput.setMessage(message).setTitle("Upgrade your PIXIO");

                final EditText input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                builderInput.setView(input);

                builderInput.setPositiveButton("ok", (DialogInterface dialog, int id) -> {
                    progressDialog = new ProgressDialog(CameraView.this);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setTitle("Upgrading to PIXEM");
                    progressDialog.setMessage("Waiting for reply from server...");
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // The entered text goes out unchanged; an empty entry is sent as an empty key.
                    bleSetUnlockMode(input.getText().toString());
                });
                builderInput.setNegativeButton("cancel", (DialogInterface dialog, int id) -> {
                    unlockDialogIsOpen = false;
                });
                builderInput.setOnCancelListener((DialogInterface dialogInterface) -> {
                    //do nothing, just close dialog
                    unlockDialogIsOpen = false;
                });

                runOnUiThread(()->{
                  AlertDialog dialog = builderInput.create();
                  dialog.show();
                  // Make the textview clickable. Must be called after show()
                  ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                });


            }
        });



        funcList.put("c_mtirbt", (String r)->{
        });
        funcList.put("c_zoom", (String r)->{

        });
        funcList.put("c_uid", (String res)->{
            // Needs pxSysUidLog to be non-null. A changed uid is logged even when the check below
            // then rejects it.
            if(!pxSysUidLog.equals(res)) {
                pxSysUidLog = res;
                simpleLogger.insertLog("BLE","New UID :"+ pxSysUidLog);
            }
            // Only exactly 8 hex digits are accepted, and anything else leaves pxSysUid unchanged.
            if(!Pattern.matches("[a-fA-F0-9]{8}", res))
                return; //don't accept non-hex uids
            pxSysUid = res;
            checkRobotIsInArray();
        });
        funcList.put("c_sys_ver", (String version)->{
            if(!hasPxSysVer) {
                simpleLogger.insertLog("SYSTEM","Pixem Firmware Version : "+version);
            }
            // A version arriving cancels the pending timeout from the first c_rec.
            mHandler.removeCallbacks(checkVersionOOD);
            hasPxSysVer = true;
            pxSysVer = version;
            // A device with deviceIsPixio set and a version below 3.4 gets the out-of-date error
            // on every version message, limited only by the error dialog guard.
            if(deviceIsPixio && !versionIsGreaterOrEqualThan(pxSysVer)){
                showErrorDialog(3);
            }
        });

    }

}

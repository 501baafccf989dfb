package com.zalnomex.pixemapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import com.github.faucamp.simplertmp.RtmpHandler;
import com.zalnomex.pixemapp.social.SocialDelegate;
import com.zalnomex.pixemapp.social.SocialNetwork;
import com.zalnomex.pixemapp.social.SocialUrlDelegate;
import com.zalnomex.pixemapp.social.networks.Twitch;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ossrs.yasea.SrsCameraView;
import net.ossrs.yasea.SrsEncodeHandler;
import net.ossrs.yasea.SrsRecordHandler;

public class CameraView extends AppCompatActivity implements RtmpHandler.RtmpListener,
        SrsRecordHandler.SrsRecordListener, SrsEncodeHandler.SrsEncodeListener, SignalingClient.SignalingInterface, SocialDelegate, SocialUrlDelegate {

    private static final String TAG = CameraView.class.getSimpleName();

    private static final Map<String, Map<String, Long>> resolutionMap;

    private SrsCameraView srsCamView;

    public Camera mCamera = null;
    public CameraPreview mPreview = null;

    private final Handler mHandler = new Handler();
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;
    private BluetoothManager mBluetoothManager;
    private ScanCallback mLeScanCallback;
    private final HashMap<String, BluetoothDevice> listDevice = new HashMap<>();
    private final HashMap<String, Integer> listRssi = new HashMap<>();
    private final HashMap<String, Integer> listCount = new HashMap<>();
    private BluetoothDevice currentDevice;
    private BluetoothGatt mBluetoothGatt = null;
    private boolean deviceIsPixio = false;
    private boolean isConnected = false;
    private boolean isDestroying = false;
    private boolean mIsInBackground = false;
    private String mCurrentResolution = "FULL HD";
    List<SocialNetwork> socials = new ArrayList<>();
    private final BluetoothGattCallback mGattCallback;

    SharedPreferences.Editor editor;
    SimpleLogger simpleLogger;

    private static final UUID SERVICE_UUID = UUID.fromString("00035b03-58e6-07dd-021a-08123a000300");

    static {
        resolutionMap = CameraView.createResolutionMap();
    }

    private void stopLeScan() {
        mScanning = false;
        if (mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null) {
            simpleLogger.insertLog( "Bluetooth","Stop Scan and try to connect");
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanCallback);
        }

        if (isDestroying) {
            return;
        }

        String bestName = null;
        Integer maxRssi = -600;
        final StringBuilder sb = new StringBuilder();
        for(final Map.Entry<String, Integer> entry : listRssi.entrySet()) {
            sb.append("\t").append(entry.getKey()).append(" : ").append(entry.getValue()).append(" | ").append(listCount.get(entry.getKey())).append("\n");
        }
        // Pick the device with the strongest signal
        for(final Map.Entry<String, Integer> entry : listRssi.entrySet()) {
            if (entry.getValue() > maxRssi) {
                bestName = entry.getKey();
                maxRssi = entry.getValue();
            }
        }

        if (!listRssi.isEmpty()) {
            simpleLogger.insertLog( "Bluetooth","Found devices : \n" + sb);
        } else {
            simpleLogger.insertLog( "Bluetooth","No device Found");
        }

        if (bestName == null) {
            simpleLogger.insertLog( "Bluetooth","NO MORE DEVICES - RESTART SCAN");
            scanLeDevice(true);
            return;
        }

        currentDevice = listDevice.get(bestName);
        listDevice.remove(bestName);
        listRssi.remove(bestName);
        listCount.remove(bestName);
        if (currentDevice == null || currentDevice.getName() == null) {
            scanLeDevice(true);
        } else if (!mIsInBackground && !isDestroying){
            Log.d(TAG, "stopLeScan: connect");
            simpleLogger.insertLog( "Bluetooth","Try to connect : " + currentDevice.getName());
            deviceIsPixio = Pattern.matches("P[a-fA-F0-9]{4}[ms]", currentDevice.getName());
            mBluetoothGatt = currentDevice.connectGatt(this, false, mGattCallback);

            if (mBluetoothGatt == null) {
                simpleLogger.insertLog( "Bluetooth","GATT is NULL - restart scan");
                scanLeDevice(true);
            }
        }
    }

    private void scanLeDevice(boolean enable) {
        if (!listDevice.isEmpty()) {
            enable = false;
        }

        if (isDestroying) {
            enable = false;
        }

        if (enable) {
            if (isConnected || mScanning) {
                return;
            }

            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(() -> {
                simpleLogger.insertLog( "Bluetooth","SCAN TIMEOUT STOP SCAN");
                stopLeScan();
            }, 3000);

            final List<ScanFilter> filterList = new ArrayList<>();
            final ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID)).build();
            filterList.add(scanFilter);

            final ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            listDevice.clear();
            listRssi.clear();
            listCount.clear();

            mScanning = true;
            if (mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null) {
                simpleLogger.insertLog( "Bluetooth","Scan Starting");
                try {
                    mBluetoothAdapter.getBluetoothLeScanner().startScan(filterList, settings, mLeScanCallback);
                } catch (IllegalStateException e) {
                    simpleLogger.insertLog( "Bluetooth","Catch IllegalStateException");
                } catch (NullPointerException e) {
                    simpleLogger.insertLog( "Bluetooth","Catch NullPointerException");
                }
            } else if (mBluetoothAdapter == null) {
                mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = mBluetoothManager.getAdapter();
            }
        } else {
            simpleLogger.insertLog("Bluetooth", "STOP SCAN REQUESTED");
            stopLeScan();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent: " + this);
        Uri data = intent.getData();
        if (data!= null) {
            Pattern twitchToken = Pattern.compile("zalnomex://logintwitch#access_token=(.*?)&", Pattern.DOTALL);
            Matcher matcher = twitchToken.matcher(data.toString());
            while (matcher.find()) {
                String token = matcher.group(1);
                editor.putString("twitch_token", token);
                editor.commit();
                ((Twitch) socials.get(2)).connect();
            }
        }
        else {
            Log.d(TAG, "DATA IS NULL");
        }
    }

    private void UpdateVideoPreview2(int init) {
        if (mCamera == null) {
            return;
        }

        mCamera.lock();
        final Camera.Parameters params;
        try {
            params = mCamera.getParameters();
        } catch (RuntimeException e) {
            simpleLogger.insertLog( "Bluetooth","UpdateVideoPreview2 Catch RuntimeException");
            return;
        }
        final List<Camera.Size> sizes = mCamera.getParameters().getSupportedPreviewSizes();

        int width = 854;
        int height = 480;
        final Camera.Size previewSize = getOptimalPreviewSize(sizes, width, height);
        Log.d(TAG, "UpdateVideoPreview2: " + width + " | " + height + " | init: " + init);
        params.setPreviewSize(previewSize.width, previewSize.height);
        if (init == 1) {
            width = 10;
            height = 10;
        }
        else {
            width = previewSize.width;
            height = previewSize.height;
        }
        mCamera.stopPreview();
        mCamera.setParameters(params);

        mCamera.startPreview();

        //Adjust the view size without changing preview aspect ratio
        final double ratio = (double)width/(double)height;
        final double screenRatio = (double)getWindowManager().getDefaultDisplay().getWidth() / (double)getWindowManager().getDefaultDisplay().getHeight();


        if (ratio > screenRatio) {
            height = (int) (getWindowManager().getDefaultDisplay().getWidth() / ratio);
        }
        else {
            width = (int)((double) getWindowManager().getDefaultDisplay().getHeight() * ratio);
        }
        srsCamView.getHolder().setFixedSize(width, height);
        srsCamView.invalidate();
        srsCamView.requestLayout();
    }


    private void UpdateVideoPreview(int init) {
        if (mCamera == null) {
            return;
        }
        mCamera.lock();
        final Camera.Parameters params = mCamera.getParameters();

        final List<Camera.Size> sizes = mCamera.getParameters().getSupportedPreviewSizes();


        final Map<String, Long> dimension = resolutionMap.get(mCurrentResolution);
        if (dimension == null) {
            return;
        }
        final Long larg = dimension.get("width");
        final Long haut = dimension.get("height");
        if (larg == null || haut == null) {
            return;
        }
        int width = Integer.parseInt(larg.toString());
        int height = Integer.parseInt(haut.toString());
        final Camera.Size previewSize = getOptimalPreviewSize(sizes, width, height);
        Log.d(TAG, "UpdateVideoPreview: " + width + " | " + height + " | init: " + init);
        params.setPreviewSize(previewSize.width, previewSize.height);
        if (init == 1) {
            width = 10;
            height = 10;
        }
        else {
            width = previewSize.width;
            height = previewSize.height;
        }
        mCamera.stopPreview();
        mCamera.setParameters(params);

        mCamera.startPreview();

        //Adjust the view size without changing preview aspect ratio
        final double ratio = (double)width/(double)height;
        final double screenRatio = (double)getWindowManager().getDefaultDisplay().getWidth() / (double)getWindowManager().getDefaultDisplay().getHeight();


        if (ratio > screenRatio) {
            height = (int) (getWindowManager().getDefaultDisplay().getWidth() / ratio);
        }
        else {
            width = (int)((double) getWindowManager().getDefaultDisplay().getHeight() * ratio);
        }
        mPreview.getHolder().setFixedSize(width, height);
        mPreview.invalidate();
        mPreview.requestLayout();
    }

}

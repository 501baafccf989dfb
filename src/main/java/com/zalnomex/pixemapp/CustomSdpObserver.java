package com.zalnomex.pixemapp;

import android.util.Log;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * An SDP observer that logs every callback under its tag. Callers override the ones they act on.
 */
public class CustomSdpObserver implements SdpObserver {

    private final String logTag;

    public CustomSdpObserver(String logTag) {
        this.logTag = logTag;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Log.d(logTag, "onCreateSuccess: " + sessionDescription);
    }

    @Override
    public void onSetSuccess() {
        Log.d(logTag, "onSetSuccess");
    }

    @Override
    public void onCreateFailure(String s) {
        Log.d(logTag, "onCreateFailure: " + s);
    }

    @Override
    public void onSetFailure(String s) {
        Log.d(logTag, "onSetFailure: " + s);
    }
}

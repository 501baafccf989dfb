/*
 * Implements PeerConnection.Observer by writing the callbacks it defines to the log under the tag
 * given at construction. Subclasses override the callbacks they need to act on and can call super
 * to keep the log line.
 */
package com.zalnomex.pixemapp;

import android.util.Log;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

import java.util.Arrays;

/**
 * A peer connection observer that logs every callback under its tag. Callers override the ones
 * they act on.
 */
public class CustomPeerConnectionObserver implements PeerConnection.Observer {

    /**
     * Tag used by every log line, so several observers can be told apart in the log.
     */
    private final String logTag;

    public CustomPeerConnectionObserver(String logTag) {
        this.logTag = logTag;
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Log.d(logTag, "onIceConnectionChange: " + iceConnectionState);
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        Log.d(logTag, "onIceCandidate: " + iceCandidate);
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        Log.d(logTag, "onAddStream: " + mediaStream);
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        // Arrays.toString prints each stream in the array. The receiver itself is not logged.
        Log.d(logTag, "onAddTrack: " + Arrays.toString(mediaStreams));
    }
}

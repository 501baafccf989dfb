// Stand-in for simplertmp's RtmpHandler: delivers the publisher's RTMP events to its listener on the main thread.
package com.github.faucamp.simplertmp;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.SocketException;

/**
 * Only connecting, connected, stopped and disconnected are ever raised here; the library's handler
 * also reports streaming, rates and errors.
 */
public class RtmpHandler extends Handler {

    private final RtmpListener mListener;

    public RtmpHandler(RtmpListener listener) {
        super(Looper.getMainLooper());
        mListener = listener;
    }

    public void notifyRtmpConnecting(String msg) {
        post(() -> mListener.onRtmpConnecting(msg));
    }

    public void notifyRtmpConnected(String msg) {
        post(() -> mListener.onRtmpConnected(msg));
    }

    public void notifyRtmpStopped() {
        post(mListener::onRtmpStopped);
    }

    public void notifyRtmpDisconnected() {
        post(mListener::onRtmpDisconnected);
    }

    public interface RtmpListener {

        void onRtmpConnecting(String msg);

        void onRtmpConnected(String msg);

        void onRtmpVideoStreaming();

        void onRtmpAudioStreaming();

        void onRtmpStopped();

        void onRtmpDisconnected();

        void onRtmpVideoFpsChanged(double fps);

        void onRtmpVideoBitrateChanged(double bitrate);

        void onRtmpAudioBitrateChanged(double bitrate);

        void onRtmpSocketException(SocketException e);

        void onRtmpIOException(IOException e);

        void onRtmpIllegalArgumentException(IllegalArgumentException e);

        void onRtmpIllegalStateException(IllegalStateException e);
    }
}

// Stand-in for yasea's SrsRecordHandler: delivers the publisher's recording events to its listener on the main thread.
package net.ossrs.yasea;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Only started and finished are ever raised here; pause, resume and the error callbacks never are.
 */
public class SrsRecordHandler extends Handler {

    private final SrsRecordListener mListener;

    public SrsRecordHandler(SrsRecordListener listener) {
        super(Looper.getMainLooper());
        mListener = listener;
    }

    public void notifyRecordStarted(String msg) {
        post(() -> mListener.onRecordStarted(msg));
    }

    public void notifyRecordFinished(String msg) {
        post(() -> mListener.onRecordFinished(msg));
    }

    public interface SrsRecordListener {

        void onRecordPause();

        void onRecordResume();

        void onRecordStarted(String msg);

        void onRecordFinished(String msg);

        void onRecordIllegalArgumentException(IllegalArgumentException e);

        void onRecordIOException(IOException e);
    }
}

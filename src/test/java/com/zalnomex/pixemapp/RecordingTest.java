/*
 * Checks that the robot's c_rec notifications start and stop CameraView's MediaRecorder, observed
 * through Robolectric's recorder shadow, the REC and STBY label and the c_pxm_rec_sts replies. The
 * first test follows the finished file to MediaStore, the thumbnail and the viewer intent; the
 * second swaps in a shadow whose stop throws and checks that recording still starts afterwards.
 * The recorder is read from the private mMediaRecorder field.
 */
package com.zalnomex.pixemapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    @Before
    public void setUp() {
        Device.install();
    }

    /** c_rec,1 starts the MediaRecorder, c_rec,0 stops it; the file reaches MediaStore and the thumbnail opens it. */
    @Test
    public void recordsWhileTheRobotAsks() throws Exception {
        // The phone's thumbnailer: a picture for any video that MediaStore lists.
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // MediaStore returns this bitmap for every thumbnail, so the identity check below proves
        // the thumbnail came from the saved video.
        ShadowMediaStore.setStubBitmapForThumbnails(picture);
        CameraView activity = Robolectric.buildActivity(CameraView.class).setup().get();
        Robot robot = Robot.connected("P1a2bp", "1234abcd");
        TextView rec = activity.findViewById(R.id.rec_sts);
        TextView time = activity.findViewById(R.id.textViewDuration);
        ImageView thumbnail = activity.findViewById(R.id.videoThumbnailm);
        // Before any recording the thumbnail holds a drawable with no bitmap.
        assertNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());

        // Read before c_rec,1 so assertSame can compare the recorder's camera with the one the
        // activity already had.
        Camera previewing = activity.mCamera;
        robot.notify("c_rec,1\n");
        Robot.waitFor(() -> "REC".contentEquals(rec.getText()));
        MediaRecorder recorder = recorder(activity);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // The recorder takes the camera that already previews instead of opening it a second time.
        assertSame(previewing, shadowOf(recorder).getCamera());
        // The recording clock is the wall clock: the elapsed time reaches one second.
        Robot.waitFor(() -> "00:00:01".contentEquals(time.getText()));
        // The app reports the recording state back to the robot.
        Robot.waitFor(() -> robot.written().contains("c_pxm_rec_sts,1\n"));

        robot.notify("c_rec,0\n");
        Robot.waitFor(() -> "STBY".contentEquals(rec.getText()));
        // Stopping leaves the recorder released, not merely stopped.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        Robot.waitFor(() -> robot.written().contains("c_pxm_rec_sts,0\n"));
        assertSame(picture, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap());

        thumbnail.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Tapping the thumbnail opens the recording for viewing: a video/mp4 intent whose path is
        // an existing .mp4 file.
        assertEquals("video/mp4", view.getType());
        assertTrue(view.getData().getPath().endsWith(".mp4"));
        assertTrue(new File(view.getData().getPath()).isFile());
    }

    /** c_rec,0 right after c_rec,1: the recorder's stop fails with no frames yet, still STBY, and the next c_rec,1 records. */
    @Test
    @Config(shadows = RecordingTest.NoFramesYet.class)
    public void recordsAgainAfterAFailedStop() {
        CameraView activity = Robolectric.buildActivity(CameraView.class).setup().get();
        // recordedOnce waits for REC, then STBY, so with NoFramesYet installed the stop has
        // already thrown by now.
        Robot robot = Robot.recordedOnce(activity);
        // The stop state is still sent to the robot despite the failure.
        Robot.waitFor(() -> robot.written().contains("c_pxm_rec_sts,0\n"));
        robot.notify("c_rec,1\n");
        // A recorder must appear and record again, so the failed stop has not blocked the next
        // recording.
        Robot.waitFor(() -> recorder(activity) != null);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder(activity)).getState());
    }

    /** Android's MediaRecorder.stop throws when no frame has been recorded. */
    @Implements(MediaRecorder.class)
    public static class NoFramesYet extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // Every stop call fails, including the one made inside recordedOnce.
            throw new RuntimeException("stop failed.");
        }
    }

    /**
     * Reflection failures become AssertionError, so callers, including lambdas given to waitFor,
     * handle no checked exception.
     */
    private static MediaRecorder recorder(CameraView activity) {
        try {
            Field field = CameraView.class.getDeclaredField("mMediaRecorder");
            field.setAccessible(true);
            return (MediaRecorder) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

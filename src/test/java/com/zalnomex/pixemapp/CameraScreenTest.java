/*
 * Drives a fully set-up CameraView the way a user, a connected robot or a turning device would,
 * and checks what the screen and the camera show. Before each test the simulated phone is
 * installed. The test then acts through seek bar and click listeners, robot notifications or
 * accelerometer events. It advances the main looper wherever the activity posts delayed work. The
 * camera helper reads the activity's private camera field, so its Robolectric shadow can report
 * zoom, preview state and display orientation.
 */
package com.zalnomex.pixemapp;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Robolectric resets shadow state between tests, so the phone's camera, Bluetooth and
        // storage are set up again before each one.
        Device.install();
    }

    /** The launcher opens CameraView full screen, previewing the back camera, with its labels, bars and alert. */
    @Test
    public void launcherOpensThePreviewWithItsLabels() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // Checks that the manifest's launcher entry is CameraView itself, not just that some
        // activity resolves.
        assertEquals(CameraView.class.getName(), info.activityInfo.name);
        CameraView a = Robolectric.buildActivity(CameraView.class, launcher).setup().get();
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(((FrameLayout) a.findViewById(R.id.camera_preview)).getChildAt(0) instanceof CameraPreview);
        // isPreviewing on the shadow is true only once startPreview has been called on the
        // activity's camera.
        assertTrue(shadowOf(camera(a)).isPreviewing());
        assertEquals("FULL HD", text(a, R.id.textViewQuality));
        // 2^30 free bytes at FULL HD's 4·2^20 bit/s last 2048 s
        assertEquals("00h 34m", text(a, R.id.textViewDuration));
        // The maximum of 4 matches the five zoom ratios of the installed camera, indexes 0 to 4.
        assertEquals(4, ((SeekBar) a.findViewById(R.id.seekBarZoom)).getMax());
        assertEquals(50, ((SeekBar) a.findViewById(R.id.seekBarFrame)).getProgress());
        assertEquals("Auto Zoom Frame Size : 21 m", text(a, R.id.textViewFrame));
        View alert = a.findViewById(R.id.textViewAlertConnect);
        // After 7 s of looper time the alert is still hidden and the robot icon shows off; 2 s
        // later it is shown, so it appears between those times when no robot is connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(R.drawable.ic_robot_off_2, shadowOf(((ImageView) a.findViewById(R.id.robot_sts)).getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, alert.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, alert.getVisibility());
    }

    /** The zoom bar zooms; with the robot in state 3 or more the zoom follows c_dist and the frame size until auto zoom is turned off. */
    @Test
    public void zoomFollowsTheBarThenTheRobotDistance() throws Exception {
        // The unit is stored before the activity is built so it is read at start; the same frame
        // of about 21 m now shows as 69 ft (21 × 3.28 ≈ 69).
        app.getSharedPreferences(app.getString(R.string.shared_preference), Context.MODE_PRIVATE).edit().putString("unit", "ft").commit();
        CameraView a = Robolectric.buildActivity(CameraView.class).setup().get();
        Camera camera = camera(a);
        SeekBar zoomBar = a.findViewById(R.id.seekBarZoom);
        SeekBar frameBar = a.findViewById(R.id.seekBarFrame);
        assertEquals("Auto Zoom Frame Size : 69 ft", text(a, R.id.textViewFrame));
        // Calling the listener directly with fromUser true stands for the user dragging the bar to
        // index 3.
        shadowOf(zoomBar).getOnSeekBarChangeListener().onProgressChanged(zoomBar, 3, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(3, camera.getParameters().getZoom());
        // Index 3 of the ratios 100,200,400,600,800 is 600, shown as x6.0.
        assertEquals("Manual Zoom : x6.0", text(a, R.id.textViewZoom));

        Robot robot = Robot.connected("P1a2bm", "1234abcd");
        robot.notify("c_sys_state,2\nc_dist,4000\n");
        // Waiting for the activity's log line makes sure the notification was handled. The
        // following 200 ms of looper time lets any zoom change it posted run, and the zoom stays
        // manual at state 2.
        Robot.waitFor(() -> Robot.log(a, "PIXEM_BLE").contains(";2;c_dist,4000"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(3, camera.getParameters().getZoom());
        // 40 m away with a 60° view the scene is 46 m wide; the 21 m frame needs x2 (index 1)
        robot.notify("c_sys_state,3\n");
        // Polled rather than asserted once, because the zoom change follows the notification
        // asynchronously.
        Robot.waitFor(() -> camera.getParameters().getZoom() == 1);
        // While auto zoom drives the camera, the manual zoom bar is disabled.
        assertFalse(zoomBar.isEnabled());
        // a 2 m frame needs more than the x8 maximum
        shadowOf(frameBar).getOnSeekBarChangeListener().onProgressChanged(frameBar, 100, true);
        // Frame bar at 100 gives about 2 m, shown as 7 ft.
        assertEquals("Auto Zoom Frame Size : 7 ft", text(a, R.id.textViewFrame));
        // The needed zoom is above the largest ratio, so the zoom stops at the last index, 4 (x8).
        Robot.waitFor(() -> camera.getParameters().getZoom() == 4);

        a.findViewById(R.id.imageViewAutoZoom).performClick();
        // Turning auto zoom off goes through a confirmation dialog; idle() then runs the work
        // posted by its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_autozoom_off, shadowOf(((ImageView) a.findViewById(R.id.imageViewAutoZoom)).getDrawable()).getCreatedFromResId());
        robot.notify("c_dist,1000\n");
        Robot.waitFor(() -> Robot.log(a, "PIXEM_BLE").contains(";2;c_dist,1000"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // With auto zoom off, a new distance no longer moves the zoom, and the bar is usable
        // again.
        assertEquals(4, camera.getParameters().getZoom());
        assertTrue(zoomBar.isEnabled());
    }

    /** The preview turns with the device, by half turns only (the back camera's sensor is at 90°). */
    @Test
    public void displayOrientationFollowsTheDevice() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor is added before the activity is built, so an accelerometer exists when the
        // activity starts.
        shadowOf(sensors).addSensor(accelerometer);
        CameraView a = Robolectric.buildActivity(CameraView.class).setup().get();
        Camera camera = camera(a);
        // Each pair gives the device angle and the expected display orientation; the readings sit
        // just either side of 0° and 180°, so crossing either point flips the expected value.
        int[][] turns = {{10, 180}, {190, 0}, {170, 180}, {350, 0}};
        for (int[] turn : turns) {
            // gravity as the accelerometer reads it with the device turned turn[0] degrees
            double g = Math.toRadians(90 - turn[0]);
            // For 10°, g is 80°, so x ≈ −9.8·0.174 ≈ −1.70 and y ≈ 9.8·0.985 ≈ 9.65; at 0° gravity
            // lies wholly along y.
            float[] values = {(float) (-9.8 * Math.cos(g)), (float) (9.8 * Math.sin(g)), 0};
            // The event reaches the registered listeners at once, so the orientation can be
            // checked on the next line.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());
            assertEquals("device at " + turn[0], turn[1], shadowOf(camera).getDisplayOrientation());
        }
    }

    static Camera camera(CameraView activity) throws Exception {
        // getDeclaredField looks only at CameraView itself, not its superclasses.
        Field field = CameraView.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(activity);
    }

    private static String text(CameraView activity, int id) {
        // The id must name a TextView, or the cast throws ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

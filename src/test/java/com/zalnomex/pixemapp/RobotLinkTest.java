/*
 * Follows the robot link from scan to close: the robot is advertised, the 3 s scan window passes
 * on the main looper, the robot accepts and handshakes, and the test checks the status icon, the
 * key exchange and the stored key. It ends by disabling Bluetooth and destroying the activity,
 * then requires the GATT to be closed.
 */
package com.zalnomex.pixemapp;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RobotLinkTest {
    @Before
    public void setUp() {
        Device.install();
    }

    /** The scan finds the robot, the app connects, sends the stored key and the icon turns on once the robot answers. */
    @Test
    public void connectsToTheRobotAndSendsTheKey() {
        ActivityController<CameraView> controller = Robolectric.buildActivity(CameraView.class).setup();
        CameraView activity = controller.get();
        Robot robot = new Robot("P1a2bm");
        robot.advertise(-40);
        // Three seconds of looper time end the scan, after which the app connects to the device it
        // found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        robot.acceptConnection();
        robot.handshake("1234abcd");
        ImageView icon = activity.findViewById(R.id.robot_sts);
        Robot.waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_robot_on_2);
        // The app's key line is its first write, sent before any key from the robot.
        assertTrue(robot.written().startsWith("\nc_conKey,00000000\n"));
        Robot.waitFor(() -> robot.written().contains("c_conKey,1234abcd\n"));
        // The robot's key is written back and kept under blekey in the shared preferences.
        assertEquals("1234abcd", activity.getSharedPreferences(activity.getString(R.string.shared_preference), 0).getString("blekey", null));

        // Bluetooth (with its scanning) is switched off, then the app closes: the link is still closed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        controller.pause().stop().destroy();
        // Destroying the activity must close the GATT even though the adapter is already disabled.
        assertTrue(shadowOf(robot.gatt).isClosed());
    }
}

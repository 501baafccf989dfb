/*
 * Opens the settings pane with a connected robot and checks both directions: values the robot
 * notifies fill the controls, the switch writes its choice to the robot, and the quality choice is
 * shown and saved once back closes the pane.
 */
package com.zalnomex.pixemapp;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void setUp() {
        Device.install();
    }

    /** The pane shows the app version, takes the robot's values, sends the user's choice; back closes it. */
    @Test
    public void settingsPaneTradesValuesWithTheRobot() {
        CameraView activity = Robolectric.buildActivity(CameraView.class).setup().get();
        Robot robot = Robot.connected("P1a2bp", "1234abcd");
        activity.findViewById(R.id.settingsImageView).performClick();
        View pane = activity.findViewById(R.id.scrollSettings);
        assertEquals(View.VISIBLE, pane.getVisibility());
        assertEquals("App Ver. : 1.0", ((TextView) activity.findViewById(R.id.textView_stg_ver)).getText().toString());

        // Two settings in one notification, each ended by a newline.
        robot.notify("c_stg_stp_dst,15\nc_stg_log_pos,0\n");
        SeekBar distance = activity.findViewById(R.id.seekBarSDT);
        Switch storeTracks = activity.findViewById(R.id.switchStoreTracks);
        // The test waits for the switch to be enabled as well as for the seek bar value.
        Robot.waitFor(() -> distance.getProgress() == 15 && storeTracks.isEnabled());
        // Progress is shown in tenths of a metre: 15 gives 1.5 m.
        assertEquals("1.5 m", ((TextView) activity.findViewById(R.id.textViewSDTVal)).getText().toString());
        assertFalse(storeTracks.isChecked());

        storeTracks.performClick();
        // Checking the switch sends c_stg_log_pos,1 to the robot.
        Robot.waitFor(() -> robot.written().contains("c_stg_log_pos,1\n"));

        ((Spinner) activity.findViewById(R.id.spinnerQuality)).setSelection(1);
        // The spinner's selection reaches its listener through the main looper, so looper time
        // runs before going back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, pane.getVisibility());
        // Item 1 of the quality spinner is HD, shown on the label and saved under quality.
        assertEquals("HD", ((TextView) activity.findViewById(R.id.textViewQuality)).getText().toString());
        assertEquals("HD", activity.getSharedPreferences(activity.getString(R.string.shared_preference), 0).getString("quality", null));
    }
}

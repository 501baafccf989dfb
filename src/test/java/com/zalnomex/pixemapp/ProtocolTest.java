/*
 * Checks the app's line protocol against a connected robot: incoming notifications joined into
 * lines, writes split into chunks, the date sent at the first c_rec, the c_uid format, the scan's
 * name filter, and the log files written along the way. setUp builds a fresh CameraView, and Robot
 * plays the far side.
 */
package com.zalnomex.pixemapp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    private CameraView activity;

    @Before
    public void setUp() {
        Device.install();
        activity = Robolectric.buildActivity(CameraView.class).setup().get();
    }

    /** Lines are joined across notifications, writes go out in 19-character chunks, the first c_rec sends the date, all is logged. */
    @Test
    public void linesAreFramedChunkedDatedAndLogged() {
        String key = "0123456789abcdef01234567";
        // The 24-character key makes a 35-character line (10 for the newline and c_conKey, 24,
        // then the final newline), so it must go out as chunks of 19 and 16.
        String keyLine = "\nc_conKey," + key + "\n";
        Robot robot = Robot.connected("P1a2bm", key);
        Robot.waitFor(() -> robot.written().contains(keyLine) && robot.written().contains("c_date,"));
        synchronized (robot.writes) {
            for (String chunk : robot.writes) assertTrue(chunk, chunk.length() <= 19);
            assertTrue(robot.writes.contains(keyLine.substring(0, 19)) && robot.writes.contains(keyLine.substring(19)));
        }
        Matcher date = Pattern.compile("c_date,([0-9a-f]{8})\n").matcher(robot.written());
        assertTrue(date.find());
        // The value is a FAT date-time: bits 25 and up hold years since 1980, bits 21 to 24 the
        // month from 1, bits 16 to 20 the day; the low 16 time bits are not checked.
        long fat = Long.parseLong(date.group(1), 16);
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR), (fat >> 25) + 1980);
        assertEquals(now.get(Calendar.MONTH) + 1, (fat >> 21) & 15);
        assertEquals(now.get(Calendar.DAY_OF_MONTH), (fat >> 16) & 31);

        robot.notify("c_uid,12ab");
        // The uid is split across two notifications and only a newline ends a line, so the app
        // must join them into 12ab34cd.
        robot.notify("34cd\nc_rec,0\n");
        Robot.waitFor(() -> "12ab34cd".equals(activity.pxSysUid));
        activity.sendBleCommand("c_stg_log_pos", "1");
        Robot.waitFor(() -> robot.written().endsWith("c_stg_log_pos,1\n"));
        // Equal first and last index means exactly one c_date, although the robot sent c_rec,0
        // twice, in the handshake and here.
        assertEquals("one c_date for two c_rec", robot.written().indexOf("c_date,"), robot.written().lastIndexOf("c_date,"));

        String ble = Robot.log(activity, "PIXEM_BLE");
        // PIXEM_BLE logs received notifications with 0 and written chunks with 1, both as hex
        // bytes, and each joined line with 2 as text.
        assertTrue(ble.contains(";0;" + hex("c_uid,12ab") + "\n"));
        assertTrue(ble.contains(";1;" + hex(keyLine.substring(0, 19)) + "\n"));
        assertTrue(ble.contains(";2;c_uid,12ab34cd\n"));
        String debug = Robot.log(activity, "PIXEM_debug");
        assertTrue(debug.contains("Bluetooth: DATA EXCHANGE") && debug.contains("BLE: New UID :12ab34cd"));
    }

    /** c_uid takes exactly 8 hex digits and ignores anything else. */
    @Test
    public void uidMustBeEightHexDigits() {
        Robot robot = Robot.connected("P1a2bm", "1234abcd");
        robot.notify("c_uid,ABCDEF09\n");
        Robot.waitFor(() -> "ABCDEF09".equals(activity.pxSysUid));
        // Rejected in turn: a non-hex g, seven digits and nine digits; the uppercase uid above was
        // accepted.
        robot.notify("c_uid,12ab34cg\nc_uid,12ab34c\nc_uid,12ab34cd0\n");
        // The log entry of the last line shows all three were processed before pxSysUid is
        // checked.
        Robot.waitFor(() -> Robot.log(activity, "PIXEM_BLE").contains(";2;c_uid,12ab34cd0"));
        assertEquals("ABCDEF09", activity.pxSysUid);
    }

    /** The scan keeps robots named P, four hex digits and p, m or s; other names are ignored. */
    @Test
    public void scanKeepsOnlyRobotNames() throws Exception {
        String[] names = {"P1a2bp", "P9F0Am", "P0000s", "P1a2bx", "P1a2b", "Q1a2bm", "P1g2bm", "P1a2bmm"};
        for (String name : names) new Robot(name).advertise(-40);
        // listDevice is private, so reflection reads it; its keys are the names the scan kept,
        // uppercase hex included.
        Field found = CameraView.class.getDeclaredField("listDevice");
        found.setAccessible(true);
        assertEquals(Set.of("P1a2bp", "P9F0Am", "P0000s"), ((Map<?, ?>) found.get(activity)).keySet());
    }

    private static String hex(String s) {
        StringBuilder hex = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}

/*
 * Robolectric tests of CameraView's PIXIO upgrade flow and its error dialogs. Each test builds a
 * fully set-up CameraView, and the tests that need one connect a Robot whose notify feeds lines
 * such as "c_pxm_sts,5\n" to the app and whose written() returns what the app sent. Dialogs are
 * found by title among the shown dialogs through showing(), which fails if two with the same title
 * are open. Reflection reaches CameraView's private progressDialog field, its showErrorDialog
 * method and the anonymous error listener inside requestUnlockCode.
 */
package com.zalnomex.pixemapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private CameraView activity;

    @Before
    public void setUp() {
        Device.install();
        // A fresh activity for each test, after Device.install() has run.
        activity = Robolectric.buildActivity(CameraView.class).setup().get();
    }

    /** A locked PIXIO asks for the key; the store cannot be reached, so the error shows and the robot gets key 0, again. */
    @Test
    public void upgradeKeyMeetsAnUnreachableStore() {
        Robot robot = Robot.connected("P1a2bm", "1234abcd");
        // A status of 0 leaves bit 0 (unlocked) clear, so the app asks for the upgrade key.
        robot.notify("c_sys_ver,3.5\nc_pxm_sts,0\n");
        Robot.waitFor(() -> showing("Upgrade your PIXIO") != null);
        AlertDialog key = showing("Upgrade your PIXIO");
        ((EditText) shadowOf(key).getView()).setText("KEY-1234");
        key.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the button posted before the progress dialog is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(showing("Upgrading to PIXEM"));
        Robot.waitFor(() -> robot.written().contains("c_pxm_unlock\n"));

        // After uid and salt, the store request fails for want of a connection; the error must
        // replace the progress dialog.
        robot.notify("c_uid,1a2b3c4d\nc_pxm_salt,5e6f7a8b\n");
        Robot.waitFor(() -> showing("Error") != null);
        assertEquals("No internet connection detected\n\nERR_CODE_01", message(showing("Error")));
        assertNull(showing("Upgrading to PIXEM"));
        // During the 2.5 s that follow, the app keeps answering the robot; every c_pxm_key it
        // writes must carry 0, it must write at least two, and it must never send c_pxm_mode.
        robot.talkFor(Duration.ofMillis(2500));
        Matcher keys = Pattern.compile("c_pxm_key,([^\n]*)\n").matcher(robot.written());
        int sent = 0;
        while (keys.find()) {
            assertEquals("0", keys.group(1));
            sent++;
        }
        assertTrue(sent >= 2);
        assertFalse(robot.written().contains("c_pxm_mode"));
    }

    /** A PIXIO robot (P####m or P####s) that reports no firmware version within 6 s of its first c_rec is out of date. */
    @Test
    public void pixioWithoutFirmwareVersionIsOutOfDate() {
        Robot robot = Robot.connected("P1a2bs", "1234abcd");
        // 5 s is still inside the 6 s limit, so no error yet; 1.5 s more reaches 6.5 s, past it,
        // and error 03 shows.
        robot.talkFor(Duration.ofSeconds(5));
        assertNull(showing("Error"));
        robot.talkFor(Duration.ofMillis(1500));
        assertTrue(message(showing("Error")).endsWith("firmwares to the last version.\n\nERR_CODE_03"));
    }

    /**
     * c_pxm_sts: bit 0 unlocked, bit 1 a real PIXEM, bit 2 PIXEM mode; the upper bits count only when unlocked. The
     * settings pane's PIXEM mode row shows them: on for an upgraded PIXIO in PIXEM mode, gone for a real PIXEM.
     */
    @Test
    public void statusBitsSetTheModes() {
        Robot robot = Robot.connected("P1a2bm", "1234abcd");
        // Opening the settings pane first makes the PIXEM mode row and switch follow the status
        // lines that come after.
        activity.findViewById(R.id.settingsImageView).performClick();
        robot.notify("c_sys_ver,3.5\n");
        View row = activity.findViewById(R.id.linearLayoutSettings_PixemMode);
        Switch mode = activity.findViewById(R.id.switchPixemMode);

        // 5 is binary 101: unlocked and in PIXEM mode but not a real PIXEM, so the switch is on
        // and enabled and the row visible.
        robot.notify("c_pxm_sts,5\n");
        Robot.waitFor(() -> mode.isChecked() && mode.isEnabled());
        assertEquals(View.VISIBLE, row.getVisibility());
        // The user's switch stays as set while the restart question is asked.
        mode.performClick();
        robot.talkFor(Duration.ofSeconds(1));
        assertFalse(mode.isChecked());
        // 7 is binary 111: bit 1 marks a real PIXEM, so the row is hidden.
        robot.notify("c_pxm_sts,7\n");
        Robot.waitFor(() -> row.getVisibility() == View.GONE);
        // 1 is unlocked with the mode bit clear, so the switch turns off and no key is asked for.
        robot.notify("c_pxm_sts,1\n");
        Robot.waitFor(() -> !mode.isChecked());
        assertNull(showing("Upgrade your PIXIO"));

        // 4 sets only bit 2; with bit 0 clear the upper bits do not count, so the robot is locked,
        // the key dialog shows and the switch stays off.
        robot.notify("c_pxm_sts,4\n");
        Robot.waitFor(() -> showing("Upgrade your PIXIO") != null);
        robot.talkFor(Duration.ofSeconds(1));
        assertFalse(mode.isChecked());
    }

    /** The error codes and their texts; the store's Volley errors map to them, subclasses before their parents. */
    @Test
    public void errorCodesNameTheirCause() throws Exception {
        Response.ErrorListener unlockError = unlockErrorListener();
        // A fresh ProgressDialog is put in the field before each call, as after a real request.
        Field progress = CameraView.class.getDeclaredField("progressDialog");
        progress.setAccessible(true);
        // The order tests the subclass rule: NoConnectionError extends NetworkError and
        // ClientError extends ServerError in Volley, so checking a parent first would turn 01 into
        // 05 and 08 into 04.
        VolleyError[] errors = {new NoConnectionError(), new TimeoutError(), new ClientError(), new ServerError(),
                new AuthFailureError(), new NetworkError()};
        String[] codes = {"No internet connection detected\n\nERR_CODE_01",
                "Server request timeout.\nPlease try again or contact support.\n\nERR_CODE_05",
                "Client Error.\nPlease contact support.\n\nERR_CODE_08",
                "Server error.\nPlease try again or contact support.\n\nERR_CODE_04",
                "Unlock key is invalid or already used with an other PIXIO Robot.\nPlease contact support.\n\nERR_CODE_06",
                "Server request timeout.\nPlease try again or contact support.\n\nERR_CODE_05"};
        for (int i = 0; i < errors.length; i++) {
            progress.set(activity, new ProgressDialog(activity));
            unlockError.onErrorResponse(errors[i]);
            assertEquals(codes[i], message(acknowledgeError()));
        }
        progress.set(activity, new ProgressDialog(activity));
        // A ParseError maps to no code and shows no error dialog.
        unlockError.onErrorResponse(new ParseError());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(showing("Error"));

        Method showErrorDialog = CameraView.class.getDeclaredMethod("showErrorDialog", int.class);
        showErrorDialog.setAccessible(true);
        showErrorDialog.invoke(activity, 2);
        assertEquals("PIXIO upgrade validation key is no longer valid.\nPlease contact support.\n\nERR_CODE_02",
                message(acknowledgeError()));
        // Code 7 has no text of its own and shows "Unknown Error" with ERR_CODE_-1.
        showErrorDialog.invoke(activity, 7);
        shadowOf(Looper.getMainLooper()).idle();
        // One error at a time: a second one while the first is open is dropped.
        showErrorDialog.invoke(activity, 3);
        assertEquals("Unknown Error\n\nERR_CODE_-1", message(acknowledgeError()));
        assertNull(showing("Error"));
        // Back closes an error as OK does: the next one shows.
        showErrorDialog.invoke(activity, 4);
        shadowOf(Looper.getMainLooper()).idle();
        showing("Error").cancel();
        shadowOf(Looper.getMainLooper()).idle();
        showErrorDialog.invoke(activity, 5);
        assertEquals("Server request timeout.\nPlease try again or contact support.\n\nERR_CODE_05",
                message(acknowledgeError()));
    }

    /** The anonymous error listener of the store's unlock request (requestUnlockCode), bound to the activity. */
    private Response.ErrorListener unlockErrorListener() throws Exception {
        // Walks CameraView$1, $2 and so on until it finds a class declared in requestUnlockCode
        // that implements ErrorListener; past the last such class, Class.forName throws
        // ClassNotFoundException and the test fails.
        for (int i = 1; ; i++) {
            Class<?> c = Class.forName(CameraView.class.getName() + "$" + i);
            Method enclosing = c.getEnclosingMethod();
            if (enclosing != null && enclosing.getName().equals("requestUnlockCode")
                    && Response.ErrorListener.class.isAssignableFrom(c)) {
                Constructor<?> constructor = c.getDeclaredConstructors()[0];
                constructor.setAccessible(true);
                // An anonymous class in an instance method takes the enclosing activity as its
                // first constructor argument; the class must not capture locals, or the
                // constructor would need more arguments.
                return (Response.ErrorListener) constructor.newInstance(activity);
            }
        }
    }

    /** The one error dialog showing, after its OK is pressed. */
    private AlertDialog acknowledgeError() {
        // Idling first lets a posted dialog appear; idling after the click lets the dismissal, and
        // any queued error, run.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog error = showing("Error");
        assertNotNull(error);
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return error;
    }

    /**
     * Among the dialogs shown so far, returns the AlertDialog still showing with exactly this
     * title, or null; a second match fails the test.
     */
    private static AlertDialog showing(String title) {
        AlertDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && title.contentEquals(shadowOf(dialog).getTitle())) {
                assertNull("two dialogs titled " + title, found);
                found = (AlertDialog) dialog;
            }
        }
        return found;
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }
}

/*
 * Runs CameraView's live-lesson flow end to end against the lesson server. It logs in from the
 * side panel, and the robot's uid then unlocks the call controls. The app calls a coach, answers
 * the coach's WebRTC offer and records during the call, and the coach finally hangs up. A
 * socket.io client inside the test plays the coach. Two shorter tests cover a refused login and
 * how LiveLessonAPIClient passes server error texts to its callbacks. Robot.waitFor polls for
 * conditions that settle asynchronously, and idle moves the main looper's clock ahead. The field
 * helper reaches private state such as the call's capturer and the file renderer.
 */
package com.zalnomex.pixemapp;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.zalnomex.pixemapp.loadingbutton.LoadingButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.IO;
import io.socket.client.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveLessonTest {
    // The users and the robot's order are in src/test/resources/lesson-users.json, given to the server.
    static final String EMAIL = "pilot@example.org";
    /**
     * The robot reports this uid; it must match one of the logged-in user's orders for the call
     * layout to appear.
     */
    static final String UID = "1a2b3c4d";
    /**
     * A minimal offer with one video section and setup:actpass, which leaves the app's answer to
     * choose the DTLS role that is checked below.
     */
    static final String OFFER = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:0\r\na=setup:actpass\r\na=sendrecv\r\n";

    @Before
    public void setUp() {
        Device.install();
    }

    /** Log in, the robot's uid is in the user's orders, CALL reaches the coach, the WebRTC offer is answered, the coach hangs up. */
    @Test
    public void callsTheCoach() throws Exception {
        CameraView activity = Robolectric.buildActivity(CameraView.class).setup().get();
        activity.findViewById(R.id.imageViewLiveLesson).performClick();
        // Advances the looper so the work posted by the click runs before the panel's visibility
        // is checked.
        idle(600);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rightLiveLessonPanel).getVisibility());
        logIn(activity, "s3cret");
        Robot.waitFor(() -> activity.findViewById(R.id.linearLayout_ll_logout).getVisibility() == View.VISIBLE);
        assertEquals("Pat Pilot", text(activity, R.id.ll_logout_name));
        assertEquals("patpilot", text(activity, R.id.ll_logout_nickname));

        Robot robot = Robot.connected("P1a2bm", "1234abcd");
        robot.notify("c_uid," + UID + "\n");
        Robot.waitFor(() -> activity.findViewById(R.id.linearLayout_ll_call).getVisibility() == View.VISIBLE);
        // Once the uid matches an order, the order-code entry is hidden in favour of the call
        // controls.
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayout_ll_code).getVisibility());

        // The coach: registered under the nickname the app calls, joins the channel it is told and offers once the app is in.
        List<JSONObject> received = new CopyOnWriteArrayList<>();
        Socket coach = IO.socket("https://tv.example");
        // The coach's handlers chain: it registers on connect, joins the channel named in the
        // call, and sends its offer and a candidate once joined.
        coach.on(Socket.EVENT_CONNECT, a -> coach.emit("register", json("{id:'c1',nickname:'coach'}")));
        coach.on("call", a -> coach.emit("join", ((JSONObject) a[0]).optString("channel")));
        coach.on("joined", a -> {
            coach.emit("message", new JSONObject(Map.of("type", "offer", "sdp", OFFER)));
            coach.emit("message", json("{type:'candidate',id:'0',label:0,candidate:'candidate:2 1 udp 1 127.0.0.1 5000 typ host'}"));
        });
        // The list is copy-on-write because socket.io callbacks add to it from their own thread
        // while the test thread reads it.
        coach.on("message", a -> received.add((JSONObject) a[0]));
        coach.connect();
        try {
            Robot.waitFor(coach::connected);
            // Gives the registration sent on connect time to be handled before the app calls the
            // coach.
            Thread.sleep(300);
            ViewGroup preview = activity.findViewById(R.id.camera_preview);
            // The current preview child is kept so the test can later see that ending the call
            // puts in a new one.
            View cameraPreview = preview.getChildAt(0);
            ((TextView) activity.findViewById(R.id.ll_call_nickname)).setText("coach");
            activity.findViewById(R.id.ll_call_button).performClick();
            TextView indicator = activity.findViewById(R.id.ll_call_indicator);
            Robot.waitFor(() -> "Live".contentEquals(indicator.getText()));
            assertEquals(View.VISIBLE, indicator.getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.local_gl_surface_view).getVisibility());
            Robot.waitFor(() -> received.size() >= 2);
            // Order matters: the app's answer must arrive before its own candidate.
            assertEquals("answer", received.get(0).getString("type"));
            assertTrue(received.get(0).getString("sdp").contains("a=setup:active"));
            assertEquals("candidate", received.get(1).getString("type"));

            // c_rec during the call records the call's camera frames through the file renderer.
            Camera camera = (Camera) field(field(field(activity, "videoCapturerAndroid"), "currentSession"), "camera");
            Camera.Size size = camera.getParameters().getPreviewSize();
            // A preview frame of 12 bits per pixel, for example 640x480 gives 460800 bytes.
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            shadowOf(camera).invokePreviewCallback(frame);
            TextView rec = activity.findViewById(R.id.rec_sts);
            robot.notify("c_rec,1\n");
            Robot.waitFor(() -> "REC".contentEquals(rec.getText()));
            VideoFileRendererB renderer = (VideoFileRendererB) field(activity, "vfer");
            // Keeps feeding frames, 40 ms of looper time apart, until at least three have been
            // sent and the renderer's encoder has started.
            for (int i = 0; i < 3 || !renderer.encoderStarted; i++) {
                shadowOf(camera).invokePreviewCallback(frame);
                idle(40);
            }
            robot.notify("c_rec,0\n");
            Robot.waitFor(() -> "STBY".contentEquals(rec.getText()));
            File video = new File(((VideoStorageUtil) field(activity, "vsu")).getLastVideoUri().getPath());
            // Waits for content because the file is written asynchronously after recording stops.
            Robot.waitFor(() -> video.length() > 0);

            // END CALL while connected and recording ends the call's recording (the robot is told) and brings the camera
            // back; CALL calls again.
            robot.notify("c_rec,1\n");
            Robot.waitFor(() -> "REC".contentEquals(rec.getText()));
            // Marks how much the app has already written to the robot, so the search below only
            // looks at status lines sent after END CALL.
            int told = robot.written().length();
            activity.findViewById(R.id.ll_call_button).performClick();
            View callView = activity.findViewById(R.id.local_gl_surface_view);
            Robot.waitFor(() -> robot.written().indexOf("c_pxm_rec_sts,0\n", told) >= 0 && callView.getVisibility() == View.GONE);
            assertNotSame(cameraPreview, preview.getChildAt(0));
            robot.notify("c_rec,0\n");
            Robot.waitFor(() -> "STBY".contentEquals(rec.getText()));
            cameraPreview = preview.getChildAt(0);
            activity.findViewById(R.id.ll_call_button).performClick();
            Robot.waitFor(() -> "Live".contentEquals(indicator.getText()) && indicator.getVisibility() == View.VISIBLE);

            // The coach hanging up must hide the call view, show the camera preview again with a
            // new child, and reset the button to CALL.
            coach.emit("endcall");
            Robot.waitFor(() -> indicator.getVisibility() == View.GONE);
            assertEquals(View.GONE, activity.findViewById(R.id.local_gl_surface_view).getVisibility());
            assertEquals(View.VISIBLE, preview.getVisibility());
            assertNotSame(cameraPreview, preview.getChildAt(0));
            assertEquals(View.VISIBLE, preview.getChildAt(0).getVisibility());
            assertEquals("CALL", ((LoadingButton) activity.findViewById(R.id.ll_call_button)).getText());
        } finally {
            // Closes the coach's socket even when an assertion fails, so its connection does not
            // outlive the test.
            coach.close();
        }
    }

    /** A wrong password shows the server's refusal in the Connection Error dialog and stays logged out. */
    @Test
    public void wrongPasswordShowsConnectionError() {
        CameraView activity = Robolectric.buildActivity(CameraView.class).setup().get();
        logIn(activity, "wrong");
        // No robot is involved; the test only waits until the server's refusal has produced a
        // dialog.
        Robot.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Connection Error", shadowOf(dialog).getTitle().toString());
        assertEquals("Invalid email or password", shadowOf(dialog).getMessage().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayout_ll_logout).getVisibility());
    }

    /** The lesson client: no token asks nothing; the server's error text reaches the call and order-code callbacks. */
    @Test
    public void clientHandsOnTheServersErrors() {
        // A queue of its own lets the listener see every request the client queues.
        RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
        List<String> asked = new ArrayList<>();
        queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) asked.add(request.getUrl());
        });
        List<String> events = new CopyOnWriteArrayList<>();
        LiveLessonAPIClient client = new LiveLessonAPIClient(RuntimeEnvironment.getApplication(), queue, new LiveLessonApiClientInterface() {
            public void llApiOnConnectSuccess(LiveLessonAPIClient c) { events.add("connected"); }
            public void llApiOnConnectError(String e) { events.add("connect: " + e); }
            public void llApiOnRegisterSuccess(LiveLessonAPIClient c) { events.add("registered"); }
            public void llApiOnRegisterError(String e) { events.add("register: " + e); }
            public void llApiCallSuccess(JSONObject d) { events.add("call"); }
            public void llApiCallError(String e) { events.add("call: " + e); }
            public void llApiCodeValidationSuccess(LiveLessonAPIClient c, JSONObject d) { events.add("code"); }
            public void llApiCodeValidationError(String e) { events.add("code: " + e); }
        });
        client.connectGetProfile();
        client.setToken("");
        // Neither the initial state nor an empty token queues a profile request, so the recorded
        // URL list stays empty.
        client.connectGetProfile();
        assertEquals(new ArrayList<String>(), asked);

        client.login(EMAIL, "s3cret");
        Robot.waitFor(() -> events.contains("connected"));
        client.call("nobody");
        // Two events are expected: the login's success and the call's error.
        Robot.waitFor(() -> events.size() == 2);
        assertEquals("call: No user with nickname nobody", events.get(1));
        client.addOrderKey("ABCD-1234", UID, "device1");
        Robot.waitFor(() -> events.size() == 3);
        // An unknown order code reaches the code-validation error callback with the server's text.
        assertEquals("code: Invalid or already used code", events.get(2));
    }

    private static void logIn(CameraView activity, String password) {
        ((TextView) activity.findViewById(R.id.ll_login_email)).setText(EMAIL);
        ((TextView) activity.findViewById(R.id.ll_login_password)).setText(password);
        // Only fills the form and clicks; callers wait for the outcome themselves.
        activity.findViewById(R.id.ll_login_login).performClick();
    }

    private static String text(CameraView activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static JSONObject json(String text) {
        try {
            // org.json accepts the single-quoted strings and unquoted keys used by callers; its
            // checked exception is rethrown unchecked so lambdas can use this.
            return new JSONObject(text);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        // Walks up the class chain so fields declared on a superclass are found too; once Object
        // has been checked, the NoSuchFieldException is rethrown.
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    private static void idle(long ms) {
        // Moves the main looper's clock ahead by ms, running every task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}

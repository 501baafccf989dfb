/*
 * Drives CameraView's live pane end to end for Twitch, YouTube and Facebook under Robolectric:
 * each test signs in through a network's row, ticks it, presses STREAM NOW and ends the live with
 * the same button. Rows 0, 1 and 2 of the pane's list are Facebook, YouTube and Twitch, reached
 * through row. Progress is read from ShadowLog messages and the latest toast, so logged and
 * logValue match by prefix and ShadowLog.clear resets what they see. idle advances only
 * main-looper time, while Robot.waitFor also lets real time pass.
 */
package com.zalnomex.pixemapp;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveStream;
import com.zalnomex.pixemapp.loadingbutton.LoadingButton;
import com.zalnomex.pixemapp.social.networks.Twitch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest {
    @Before
    public void setUp() {
        Device.install();
    }

    /** Twitch signs in through the OAuth redirect, STREAM NOW publishes to the channel's ingest URL, END LIVE ends it. */
    @Test
    public void streamsLiveOnTwitch() throws Exception {
        // The controller is kept, not just the activity, because the Twitch sign-in arrives later
        // as a new intent to the running activity.
        ActivityController<CameraView> controller = Robolectric.buildActivity(CameraView.class).setup();
        CameraView activity = controller.get();
        // The access token travels in the URI fragment after #; tok42 is what the expected channel
        // name and stream key are derived from below.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zalnomex://logintwitch#access_token=tok42&scope=channel_read")));
        ListView list = livePane(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rightLivePanel).getVisibility());
        // Sign-in ends asynchronously and the row shows its checkbox only once connected, so the
        // test polls instead of asserting at once.
        Robot.waitFor(() -> row(list).findViewById(R.id.checkbox_social) != null);
        // The server names the channel and its stream key after the token.
        String h = sha256("tok42");
        assertEquals("Twitch", ((TextView) row(list).findViewById(R.id.pseudo)).getText().toString());
        // Worked derivation: h is the 64 lowercase hex digits of SHA-256 of tok42, and the shown
        // name is twitch_ followed by its first 8 digits.
        assertEquals("twitch_" + h.substring(0, 8), ((TextView) row(list).findViewById(R.id.text)).getText().toString());

        row(list).findViewById(R.id.checkbox_social).performClick();
        LoadingButton stream = activity.findViewById(R.id.button_stream);
        assertEquals("STREAM NOW ON Twitch", stream.getText());
        // The YouTube and Facebook tests click a privacy button; for Twitch the privacy choice
        // stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.privacy).getVisibility());
        stream.performClick();
        View indicator = activity.findViewById(R.id.LayoutLiveIndicator);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // Alpha 1 checks that the indicator is fully shown, not merely set visible.
        assertEquals(1f, indicator.getAlpha(), 0f);
        assertEquals("END LIVE", stream.getText());
        // 2100 ms of looper time lets the delayed RTMP connection run before its log lines are
        // checked; goLive waits the same.
        idle(2100);
        // Digits 8 to 15 of h are read as one hex number and written in decimal, then digits 16 to
        // 45, thirty characters, follow an underscore; a slice 000000ff, for instance, would give
        // live_255_.
        String url = "rtmp://live.twitch.tv/app/live_" + Long.parseLong(h.substring(8, 16), 16) + "_" + h.substring(16, 46);
        assertTrue(logged("Stream With URL : " + url));
        assertTrue(logged("onRtmpConnected"));
        // While live, the GL surface replaces the plain camera preview; ending the live swaps them
        // back.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.glsurfaceview_camera).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.camera_preview).getVisibility());

        // The robot records through the publisher; MediaStore refuses the finished file's path.
        Robot robot = Robot.recordedOnce(activity);
        Robot.waitFor(() -> robot.written().contains("c_pxm_rec_sts,0\n"));

        stream.performClick();
        idle(600);
        assertEquals(View.GONE, indicator.getVisibility());
        assertEquals("STREAM NOW ON Twitch", stream.getText());
        assertEquals(View.GONE, activity.findViewById(R.id.glsurfaceview_camera).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_preview).getVisibility());

        // A long press disconnects: the token goes and the row offers sign-in again.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list), 2, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertNull(prefs(activity).getString("twitch_token", null));
        Robot.waitFor(() -> row(list).findViewById(R.id.login_button) != null);
    }

    /** Twitch's error paths: a refused token is removed and the network stays signed out; no stream key, no stream URL. */
    @Test
    public void twitchRefusalsLeaveItDisconnected() {
        // The invalid token is stored before the activity is built so that its startup finds and
        // tries it.
        SharedPreferences.Editor editor = prefs(org.robolectric.RuntimeEnvironment.getApplication()).edit();
        editor.putString("twitch_token", "not a token").commit();
        CameraView activity = Robolectric.buildActivity(CameraView.class).setup().get();
        // The app itself deletes the refused token; the test only polls for its removal.
        Robot.waitFor(() -> prefs(activity).getString("twitch_token", null) == null);
        ListView list = activity.findViewById(R.id.listView);
        idle(200);
        // A fresh view from the adapter shows the current state even if the list has not laid out
        // its rows yet.
        assertNotNull(list.getAdapter().getView(2, null, list).findViewById(R.id.login_button));

        // Called directly with no token stored, the stream URL request shows the disconnect toast
        // and no stream URL is logged.
        new Twitch(activity.getResources(), activity, activity).retrieveStreamUrl(activity, null);
        assertEquals("You've been disconnect from Twitch. Please Sign-In again.", ShadowToast.getTextOfLatestToast());
        assertFalse(logged("Stream With URL"));
    }

    /** YouTube: account picker, token, then stream, broadcast, bind, wait active, testing then live; END LIVE completes it. */
    @Test
    public void streamsLiveOnYouTube() throws Exception {
        CameraView activity = Robolectric.buildActivity(CameraView.class).setup().get();
        ListView list = livePane(activity);
        row(list, 1).findViewById(R.id.login_button).performClick();
        // The picker intent is kept so the same request can be answered twice, first cancelled,
        // then with an account.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A picker closed without an account gets no token, so no sign-in (one DidConnect below).
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, new Intent());
        // Waiting for this line lets the cancelled attempt finish before the account arrives, so
        // the two results do not overlap.
        Robot.waitFor(() -> logged("doInBackground 3"));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, "pilot@example.org").putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        Robot.waitFor(() -> row(list, 1).findViewById(R.id.checkbox_social) != null);
        assertEquals("pilot@example.org", ((TextView) row(list, 1).findViewById(R.id.text)).getText().toString());
        assertEquals(1, ShadowLog.getLogs().stream().filter(l -> l.msg.equals("DidConnect")).count());

        // The app polls the stream, then the broadcast, every 6 s of real time; the server refuses transitions out of order.
        LoadingButton stream = goLive(activity, list, 1, R.id.privacy_button_1);

        stream.performClick();
        // stopStream is logged once END LIVE has been handled; only then is the broadcast's state
        // on the server checked.
        Robot.waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("stopStream")));
        // A separate API client, built with the app's stored google_token, reads the server state
        // independently of the app.
        YouTube yt = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(),
                new GoogleCredential().setAccessToken(prefs(activity).getString("google_token", null))).build();
        // The broadcast id is whatever follows the prefix in the app's own log line.
        LiveBroadcast b = yt.liveBroadcasts().list("status,contentDetails").setId(logValue("CreateBroadcastTask - broadcastId "))
                .execute().getItems().get(0);
        assertEquals("complete", b.getStatus().getLifeCycleStatus());
        assertEquals("unlisted", b.getStatus().getPrivacyStatus());
        LiveStream s = yt.liveStreams().list("cdn").setId(b.getContentDetails().getBoundStreamId()).execute().getItems().get(0);
        // The app published to the ingest name of the stream bound to this broadcast, so the bind
        // happened before streaming.
        assertTrue(logged("Stream With URL : rtmp://a.rtmp.youtube.com/live2/" + s.getCdn().getIngestionInfo().getStreamName()));

        // The broadcast is moved on elsewhere while the app waits: its refused testing, then live, transition is shown.
        String[][] waits = {{"[DEBUG] Waiting for live change transition", "testing"}, {"[DEBUG] Waiting for broadcast change transition testing", "live"}};
        for (String[] wait : waits) {
            // Clearing the log each pass makes logValue return this pass's new broadcast id and
            // keeps an earlier ErrorWithMessage from ending the wait early.
            ShadowLog.clear();
            livePane(activity);
            stream.performClick();
            Robot.waitFor(() -> logged(wait[0]));
            // The test moves the broadcast to the status the app is waiting for, so the app's own
            // request repeats it, e.g. testing to testing, and the server refuses.
            yt.liveBroadcasts().transition(wait[1], logValue("CreateBroadcastTask - broadcastId "), "status").execute();
            Robot.waitFor(() -> logged("ErrorWithMessage"));
            assertTrue(ShadowToast.getTextOfLatestToast().contains("Invalid transition from " + wait[1] + " to " + wait[1]));
        }
    }

    /** Facebook: the login button signs in with the Graph user's name; STREAM NOW makes a live video, END LIVE ends it. */
    @Test
    public void streamsLiveOnFacebook() {
        CameraView activity = Robolectric.buildActivity(CameraView.class).setup().get();
        ListView list = livePane(activity);
        // Row 0 signs in through its Facebook button; the row text then shows the Graph user's
        // name.
        row(list, 0).findViewById(R.id.facebook_button).performClick();
        Robot.waitFor(() -> row(list, 0).findViewById(R.id.checkbox_social) != null);
        assertEquals("Facebook user", ((TextView) row(list, 0).findViewById(R.id.text)).getText().toString());

        LoadingButton stream = goLive(activity, list, 0, R.id.privacy_button_2);

        stream.performClick();
        // The server answers 200 only for end_live_video on a live video of this user.
        String ended = "onCompleted: end live : {Response: responseCode: 200, graphObject: {\"id\":\"";
        Robot.waitFor(() -> logged(ended));
        // The rest of the end log line starts with the video id, cut at its closing quote; the
        // stream URL must carry that same id followed by ?, tying the stream to the ended video.
        assertTrue(logged("Stream With URL : rtmps://127.0.0.1:443/rtmp/" + logValue(ended).split("\"")[0] + "?"));

        // An empty token, as an expired one, gets the Graph API's refusal: the failed live video is shown.
        AccessToken.setCurrentAccessToken(new AccessToken(""));
        livePane(activity);
        stream.performClick();
        Robot.waitFor(() -> logged("ErrorWithMessage"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("An active access token must be used"));
    }

    /**
     * Clicks the live icon, runs 600 ms of main-looper time so the posted work of showing the pane
     * completes, and returns the pane's list.
     */
    private static ListView livePane(CameraView activity) {
        activity.findViewById(R.id.imageViewLiveSocial).performClick();
        idle(600);
        return activity.findViewById(R.id.listView);
    }

    /** Picks the signed-in network of that row and a privacy, STREAM NOW, until the publisher is connected. */
    private static LoadingButton goLive(CameraView activity, ListView list, int row, int privacyButton) {
        row(list, row).findViewById(R.id.checkbox_social).performClick();
        activity.findViewById(privacyButton).performClick();
        LoadingButton stream = activity.findViewById(R.id.button_stream);
        stream.performClick();
        // streamIsActive is logged off the main looper, so it is polled; only after it do 2100 ms
        // of looper time let onRtmpConnected be logged.
        Robot.waitFor(() -> logged("streamIsActive"));
        idle(2100);
        assertTrue(logged("onRtmpConnected"));
        return stream;
    }

    private static View row(ListView list) {
        return row(list, 2);
    }

    private static View row(ListView list, int i) {
        // List children are indexed from the first visible position, so position i is child i
        // minus it; a row not laid out gives null and falls back to a new, unattached adapter
        // view.
        View row = list.getChildAt(i - list.getFirstVisiblePosition());
        return row != null ? row : list.getAdapter().getView(i, null, list);
    }

    private static SharedPreferences prefs(android.content.Context context) {
        // Mode 0 is Context.MODE_PRIVATE; the file name comes from the shared_preference string
        // resource.
        return context.getSharedPreferences(context.getString(R.string.shared_preference), 0);
    }

    private static boolean logged(String text) {
        // Matches by prefix over every message since the last ShadowLog.clear, so callers may pass
        // just the start of a line.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith(text));
    }

    private static String logValue(String prefix) {
        // Returns what follows the prefix in the earliest matching message; with no match,
        // Optional.get throws NoSuchElementException.
        return ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith(prefix)).findFirst().get().msg.substring(prefix.length());
    }

    private static void idle(long ms) {
        // Advances Robolectric's main-looper clock and runs the tasks due by then; no real time
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String sha256(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        // BigInteger with signum 1 reads the digest as positive, and %064x pads with leading zeros
        // so the result always has 64 digits.
        return String.format("%064x", new BigInteger(1, d));
    }
}

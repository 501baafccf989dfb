/*
 * Connects the app to YouTube through a Google account and sets up a live broadcast for the camera
 * stream. A token comes from GoogleAuthUtil in getToken or is restored from shared preferences by
 * checkToken, and it is wrapped in a GoogleCredential for the YouTube clients. retrieveStreamUrl
 * starts a chain of background threads: createStream, then createBroadcast, then liveStream. Each
 * step reports back on the UI thread and starts the next step only on success. Title, privacy,
 * streamId, broadcastId and lastException are fields shared by these steps, and stopStream later
 * ends a broadcast.
 */
package com.zalnomex.pixemapp.social.networks;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.zalnomex.pixemapp.CameraView;
import com.zalnomex.pixemapp.R;
import com.zalnomex.pixemapp.social.Privacy;
import com.zalnomex.pixemapp.social.SocialDelegate;
import com.zalnomex.pixemapp.social.SocialNetwork;
import com.zalnomex.pixemapp.social.SocialUrlDelegate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A SocialNetwork backed by the YouTube Data API. Callers must connect first through checkToken or
 * getToken, so that gCred holds a credential, before calling retrieveStreamUrl.
 */
public class Google extends SocialNetwork {

    private final static String TAG = "Google";
    /**
     * GoogleAuthUtil.getToken takes scopes in this form: an "oauth2:" prefix, then space-separated
     * scope URLs. The force-ssl scope covers the stream and broadcast insert, bind, list and
     * transition calls made below.
     */
    final private static String SCOPE = "oauth2:https://gdata.youtube.com https://www.googleapis.com/auth/youtube.force-ssl";

    /**
     * Client built by retrieveStreamUrl and reused by createStream, createBroadcast and
     * liveStream, so those steps need retrieveStreamUrl to have run first. stopStream and
     * checkToken build their own clients instead.
     */
    YouTube youtube;

    final Context mContext;
    final CameraView activity;
    final SocialDelegate delegate;
    final SocialUrlDelegate urlDelegate;
    final SharedPreferences sharedPref;
    /**
     * A single editor shared by every method. disconnect saves with apply, which writes in the
     * background, while checkToken and getToken save with commit.
     */
    final SharedPreferences.Editor editor;
    /**
     * Account name passed to getToken, later saved as google_name and used as the nickname.
     */
    String mEmail;
    /**
     * Written on getToken's background thread and read by the UI-thread callback that follows it.
     */
    String mToken;
    /**
     * Credential used for every YouTube client built here; disconnect and a rejected stored token
     * set it to null.
     */
    GoogleCredential gCred;

    /**
     * Registered in the constructor because AndroidX requires registerForActivityResult to be
     * called before the activity reaches STARTED; getToken launches it when the user must grant
     * consent.
     */
    private final ActivityResultLauncher<Intent> authResultLauncher;

    /**
     * Runs when the consent screen returns. If there is an account name, getToken runs again and
     * now gets the token. A cancelled screen with no data ends the sign-in silently.
     */
    private void onAuthResult(ActivityResult result) {
        Log.d(TAG, "onActivityResult: " + this);
        Intent data = result.getData();
        if (data != null)
            getToken(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
    }

    public Google(Resources resources, final Context context, CameraView activity, SocialDelegate delegate, SocialUrlDelegate urlDelegate)
    {
        super("google", "Youtube", resources.getDrawable(R.drawable.social_youtube), resources.getDrawable(R.drawable.youtube_live), 1);
        this.mContext = context;
        this.activity = activity;
        this.delegate = delegate;
        this.urlDelegate = urlDelegate;
        // Preferences hold google_token, google_name and livestream_default_title.
        this.sharedPref = context.getSharedPreferences(context.getString(R.string.shared_preference), Context.MODE_PRIVATE);
        this.editor = sharedPref.edit();
        this.authResultLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onAuthResult);
    }

    /**
     * A new list on each call. The identifiers "private", "unlisted" and "public" are passed as
     * the broadcast's privacyStatus in createBroadcast through getIdentifier.
     */
    public List<Privacy> getPrivacy()
    {
        List<Privacy> types = new ArrayList<Privacy>();
        types.add(new Privacy("private", "Private", 0));
        types.add(new Privacy("unlisted", "Unlisted", 1));
        types.add(new Privacy("public", "Public", 2));
        return types;
    }

    /**
     * Clears the stored token and name so that checkToken cannot restore them on a later start,
     * drops the credential, then tells the activity. createStream and createBroadcast call this
     * from the UI thread when YouTube reports an authError.
     */
    public void disconnect()
    {
        Log.d("CameraView", "Disconnect");

        editor.remove("google_token");
        editor.remove("google_name");
        editor.apply();
        setCredential(null);
        activity.didDisconnect(this);
    }

    /**
     * The title falls back to a fixed default when no preference is stored. privacy and title are
     * kept in fields for createBroadcast, and the new client uses whatever gCred holds right now.
     * Results and errors go to the urlDelegate given to the constructor.
     */
    public void retrieveStreamUrl(SocialUrlDelegate result, Privacy privacy)
    {
        Log.d("CameraView", "retrieveStreamUrl");
        String title = sharedPref.getString("livestream_default_title", "MOVE 'N APP live stream");
        youtube = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), gCred)
                .setApplicationName("MOVE 'N APP").build();
        this.privacy = privacy;
        this.title = title;
        createStream();
    }

    /**
     * Moves broadcast id to "complete" on a new thread with its own client. result.stopStream is
     * called on that background thread, not the UI thread. If the transition fails, the error is
     * only logged and result hears nothing.
     */
    public void stopStream(SocialUrlDelegate result, String id)
    {
        Log.d("CameraView", "stopStream Google");
        new Thread(() -> {
            Log.d("CameraView", "GoogleEndStreamTask doInBackground");
            YouTube youtube = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), gCred)
                    .setApplicationName("MOVE 'N APP").build();
            try {
                youtube.liveBroadcasts().transition("complete", id, "status,id").execute();
            } catch (IOException e) {
                Log.d("CameraView", "Transition Error");
                e.printStackTrace();
                return;
            }
            result.stopStream();
        }).start();
    }

    public void setToken(String token)
    {
        this.mToken = token;
    }

    /**
     * Passing null marks the account as signed out for later client builds.
     */
    public void setCredential(GoogleCredential gCred)
    {
        Log.d("CameraView", "setCredential Google");
        this.gCred = gCred;
    }

    /**
     * Restores a saved session. A cheap authenticated request tests the token: when the server
     * rejects it, the saved token and name are removed. Any other exception, for example a network
     * failure, is only logged and leaves the stored token for the next attempt. On success,
     * delegate.didConnect is called from this background thread.
     */
    public void checkToken()
    {
        // Check if we already stored a token for Google
        final String token = sharedPref.getString("google_token", null);

        // If we have not yet stored a token, exit
        if (token == null) {
            return;
        }

        new Thread(() -> {
            // Validate the stored token with a request to the server
            try {
                GoogleCredential gCred = new GoogleCredential().setAccessToken(token);
                if (gCred != null)
                {
                    YouTube youtube = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), gCred)
                            .setApplicationName("MOVE 'N APP").build();
                    try {
                        // Lists the signed-in user's own streams. The response is discarded; only
                        // whether the request throws matters.
                        YouTube.LiveStreams.List listLiveStreamsRequest = youtube.liveStreams().list("id,status");
                        listLiveStreamsRequest.setMine(true);
                        listLiveStreamsRequest.execute();
                    } catch (GoogleJsonResponseException exception)
                    {
                        Log.d("CameraView", "GoogleJsonResponseException");
                        exception.printStackTrace();
                        editor.remove("google_token");
                        editor.remove("google_name");
                        editor.commit();
                        this.setCredential(null);
                        return;
                    }

                    Log.d("CameraView", "gCred is not null");
                    // The nickname comes from the saved account name, because this path has no
                    // account picker.
                    this.setNickname(sharedPref.getString("google_name", null));
                    this.setCredential(gCred);
                    this.setToken(token);

                    delegate.didConnect(this);
                }
                else
                {
                    Log.d("CameraView", "gCred is null");
                }
            } catch (Exception e) {
                Log.d("CameraView", "Exception fetching from server and parsing: " + e);
            }
        }).start();
    }

    /**
     * GoogleAuthUtil.getToken blocks on the network, so it runs on a new thread. When the user
     * must still grant access, the exception's intent opens the consent screen, and onAuthResult
     * calls this method again with the chosen account. mToken was reset to null first, so that
     * pass stops at the null check below.
     */
    public void getToken(String userName)
    {
        mEmail = userName;

        new Thread(() -> {
            Log.d("CameraView", "doInBackground");
            mToken = null;
            try {
                mToken = GoogleAuthUtil.getToken(mContext, mEmail, SCOPE);
                Log.d("CameraView", "doInBackground 1");
            } catch (UserRecoverableAuthException e) {
                Log.d("CameraView", "doInBackground 2");
                authResultLauncher.launch(e.getIntent());
            } catch (Exception e) {
                Log.d("CameraView", "doInBackground 3");
                if (e.getMessage() != null) {
                    Log.d("CameraView", e.getMessage());
                }
            }

            // No token means either the consent screen is open and will call back, or sign-in
            // failed; in both cases nothing is saved and the delegate is not told.
            if (mToken == null) return;

            // State changes and the delegate callback happen on the UI thread. The token and name
            // are saved so checkToken can restore the session on a later start.
            activity.runOnUiThread(() -> {
                Log.d("CameraView", "onPostExecute AsyncGetToken");
                GoogleCredential gCred = new GoogleCredential().setAccessToken(mToken);
                setNickname(mEmail);
                setCredential(gCred);
                setToken(mToken);
                editor.putString("google_token", mToken);
                editor.putString("google_name",  mEmail);
                editor.commit();
                delegate.didConnect(this);
            });
        }).start();
    }

    /**
     * Inserts an RTMP ingest stream of 30fps at 480p. The shared result fields are cleared first
     * so that values from an earlier attempt cannot leak into this one. The UI-thread callback
     * reads those fields to choose between success and error.
     */
    private void createStream()
    {
        new Thread(() -> {
            Log.d("CameraView", "doInBackground onPreExecute");
            LiveStreamSnippet liveStreamSnippet = new LiveStreamSnippet();
            //snippet
            liveStreamSnippet.setTitle(title);
            CdnSettings cdnSettings = new CdnSettings();
            cdnSettings.setFrameRate("30fps");
            cdnSettings.setResolution("480p");
            cdnSettings.setIngestionType("rtmp");
            LiveStream liveStream = new LiveStream();

            liveStream.setKind("youtube#liveStream");
            liveStream.setSnippet(liveStreamSnippet);
            liveStream.setCdn(cdnSettings);

            LiveStream returnedStream = null;
            lastException = null;
            streamIngestAddress = null;
            streamId = null;
            try {
                // The "snippet,cdn" part asks for the title and CDN settings to be stored and
                // returned, so the response carries the ingestion info read below.
                YouTube.LiveStreams.Insert liveStreamInsert = youtube.liveStreams().insert("snippet,cdn", liveStream);
                returnedStream = liveStreamInsert.execute();

            } catch (IOException e) {
                Log.d("CameraView", "IOException Google");
                e.printStackTrace();
                if (e.getMessage() != null)
                {
                    Log.d("CameraView", e.getMessage());
                }
                lastException = e;
                streamIngestAddress = null;
            } catch (Exception e)
            {
                Log.d("CameraView", "Exception Google");
                lastException = e;
                e.printStackTrace();
                streamIngestAddress = null;
            }
            if (returnedStream != null)
            {
                streamId = returnedStream.getId();
                streamIngestAddress = returnedStream.getCdn().getIngestionInfo().getStreamName();
            }

            activity.runOnUiThread(() -> {
                if (streamIngestAddress != null) {
                    // The URL is handed over before the broadcast exists, so the encoder can start
                    // pushing data while createBroadcast runs. liveStream later waits for that
                    // data to arrive.
                    urlDelegate.streamWithUrl("rtmp://a.rtmp.youtube.com/live2/" + streamIngestAddress);
                    createBroadcast();
                } else {
                    if (lastException.getMessage() == null) {
                        urlDelegate.errorWithMessage("Unknown Error : " + lastException.getLocalizedMessage());
                    } else {
                        // The API's error reason strings appear in the exception message. A
                        // live-streaming permission problem gets a specific message, and an
                        // authError signs the user out and asks them to sign in again.
                        if (lastException.getMessage().contains("liveStreamingNotEnabled") || lastException.getMessage().contains("livePermissionBlocked")) {
                            urlDelegate.errorWithMessage("You're not authorized to stream on YouTube. Have you activated it?");
                        } else if (lastException.getMessage().contains("authError")) {
                            disconnect();
                            urlDelegate.errorWithMessage("You've been disconnect from Google. Please Sign-In again.");
                        } else {
                            urlDelegate.errorWithMessage("Unknown Error : " + lastException.getLocalizedMessage());
                        }
                    }
                }

            });

        }).start();

    }

    /**
     * Most recent failure from any step of the chain; the UI-thread callbacks use it to build
     * error messages.
     */
    Exception lastException;

    String broadcastId;
    String streamIngestAddress;
    String streamId;
    String title;
    Privacy privacy;

    /**
     * Inserts a broadcast with the stored title and privacy, then binds it to streamId from
     * createStream. A failed bind clears broadcastId, so an insert failure and a bind failure take
     * the same error path on the UI thread.
     */
    private void createBroadcast()
    {
        new Thread(() -> {
            Log.d("CameraView", "CreateBroadcastTask doInBackground");
            LiveBroadcastSnippet broadcastSnippet = new LiveBroadcastSnippet();
            broadcastSnippet.setTitle(title);

            // Scheduled start is 300 × 1000 = 300000 ms, five minutes after now.
            broadcastSnippet.setScheduledStartTime(new DateTime(new Date(System.currentTimeMillis() + (300 * 1000))));
            LiveBroadcastStatus status = new LiveBroadcastStatus();
            status.setPrivacyStatus(privacy.getIdentifier());
            LiveBroadcast broadcast = new LiveBroadcast();
            broadcast.setKind("youtube#liveBroadcast");
            broadcast.setSnippet(broadcastSnippet);
            broadcast.setStatus(status);

            broadcastId = null;
            try {
                YouTube.LiveBroadcasts.Insert liveBroadcastInsert = youtube.liveBroadcasts().insert("snippet,status", broadcast);
                LiveBroadcast returnedBroadcast = liveBroadcastInsert.execute();
                broadcastId = returnedBroadcast.getId();
            } catch (IOException e) {
                e.printStackTrace();
                broadcastId = null;
                lastException = e;
            }

            if (broadcastId != null)
            {
                try {
                    // Binding links the broadcast to the ingest stream, so video sent to that
                    // stream appears in this broadcast.
                    YouTube.LiveBroadcasts.Bind liveBroadcastBind = youtube.liveBroadcasts().bind(broadcastId, "id,contentDetails");
                    liveBroadcastBind.setStreamId(streamId);
                    liveBroadcastBind.execute();

                } catch (IOException e) {
                    Log.d("CameraView", "IOException Bind");
                    e.printStackTrace();
                    broadcastId = null;
                    lastException = e;
                } catch (Exception e)
                {
                    Log.d("CameraView", "Exception Bind");
                    e.printStackTrace();
                    broadcastId = null;
                    lastException = e;
                }
            }

            activity.runOnUiThread(() -> {
                Log.d("CameraView", "CreateBroadcastTask fetchedEvents");
                Log.d("CameraView", "CreateBroadcastTask - broadcastId " + broadcastId);
                Log.d("CameraView", "CreateBroadcastTask - streamId " + streamId);

                // liveStream starts only when the broadcast was both inserted and bound, and the
                // delegate gets the broadcast id first.
                if (broadcastId != null)
                {
                    urlDelegate.retrieveMLiveId(broadcastId);
                    liveStream();
                }
                else if (lastException != null && !String.valueOf(lastException.getMessage()).contains("authError"))
                    urlDelegate.errorWithMessage("Unknown Error : " + lastException.getLocalizedMessage());
                else
                {
                    // An insert or bind refused for the token is reported as a sign-out. The stored
                    // token is cleared.
                    disconnect();
                    urlDelegate.errorWithMessage("You've been disconnect from Google. Please Sign-In again.");
                }

            });
        }).start();
    }

    /**
     * Runs three phases on one thread: wait for the stream to go active, move the broadcast to
     * testing and wait until it reports testing, then move it to live. Only when all three succeed
     * is urlDelegate.streamIsActive called on the UI thread.
     */
    private void liveStream()
    {
        new Thread(() -> {
            Log.d("CameraView", "LiveStreamTask doInBackground");
            LiveStreamListResponse returnedListStreamResponse = null;

            LiveStream returnedStream;
            // Polls every 6 seconds until the stream reports "active", which means YouTube is
            // receiving the encoder's data. There is no retry limit, so the loop ends only on that
            // status, or when the first request fails, which is reported to the delegate.
            do {
                Log.d("CameraView", "TRY");

                try {
                    YouTube.LiveStreams.List liveStreamListRequest = youtube.liveStreams().list("id,snippet,status,contentDetails");
                    liveStreamListRequest.setId(streamId);
                    returnedListStreamResponse = liveStreamListRequest.execute();
                } catch (IOException e) {
                    e.printStackTrace();
                    lastException = e;
                }

                if (returnedListStreamResponse != null) {
                    // The request is filtered by the single streamId, so the only item is taken.
                    returnedStream = returnedListStreamResponse.getItems().get(0);

                    Log.d("CameraView", "[DEBUG] Waiting for live change transition" + returnedStream.getStatus().getStreamStatus());
                    try {
                        Thread.sleep(6000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.d("CameraView", returnedStream.getStatus().getStreamStatus());
                } else {
                    returnedStream = new LiveStream();
                    Log.d("CameraView", "returnedListStreamResponse IS NULL");
                    activity.runOnUiThread(() -> urlDelegate.errorWithMessage("Unknown Error : " + lastException.getLocalizedMessage()));
                    return;
                }

            } while (!returnedStream.getStatus().getStreamStatus().equalsIgnoreCase("active"));

            Log.d("CameraView", "LiveStreamTask doInBackground 1");
            LiveBroadcastListResponse broadcastResponse = null;
            LiveBroadcast liveBroadcast;
            try {
                //Get a list of the broadcast
                YouTube.LiveBroadcasts.List broadcastListRequest = youtube.liveBroadcasts().list("id,snippet,status,contentDetails");
                broadcastListRequest.setId(broadcastId);
                broadcastResponse = broadcastListRequest.execute();


                //We set the status of the broadcast to "testing", for it to be live.
                liveBroadcast = broadcastResponse.getItems().get(0);
                // The transition to testing is requested only after the ingest stream is active.
                YouTube.LiveBroadcasts.Transition liveBroadcastTransition = youtube.liveBroadcasts().transition("testing", liveBroadcast.getId(), "status,id");
                liveBroadcast = liveBroadcastTransition.execute();
            } catch (IOException e) {
                Log.d("CameraView", e.toString());
                e.printStackTrace();
                activity.runOnUiThread(() -> urlDelegate.errorWithMessage("Unknown Error : " + e.getLocalizedMessage()));
                return;
            }

            Log.d("CameraView", "LiveStreamTask doInBackground 2");
            // Polls the broadcast's lifeCycleStatus every 6 seconds until it reads "testing". An
            // IOException here is only logged, and the loop then reads the previous
            // broadcastResponse again.
            do {
                Log.d("CameraView", "TRY");

                try {
                    YouTube.LiveBroadcasts.List liveBroadcastListRequest = youtube.liveBroadcasts().list("id,snippet,status,contentDetails");
                    liveBroadcastListRequest.setId(liveBroadcast.getId());
                    broadcastResponse = liveBroadcastListRequest.execute();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                liveBroadcast = broadcastResponse.getItems().get(0);

                Log.d("CameraView", "[DEBUG] Waiting for broadcast change transition " + liveBroadcast.getStatus().getLifeCycleStatus());
                try {
                    Thread.sleep(6000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.d("CameraView", liveBroadcast.getStatus().getLifeCycleStatus());

            } while (!liveBroadcast.getStatus().getLifeCycleStatus().equalsIgnoreCase("testing"));
            Log.d("CameraView", "FINAL");

            try {
                // This last transition makes the broadcast public at its chosen privacy level.
                youtube.liveBroadcasts().transition("live", liveBroadcast.getId(), "status,id").execute();
            } catch (IOException e) {
                Log.d("CameraView", e.toString());
                e.printStackTrace();
                // If either transition fails, the delegate gets the error and streamIsActive is
                // never called.
                activity.runOnUiThread(() -> urlDelegate.errorWithMessage("Unknown Error : " + e.getLocalizedMessage()));
                return;
            }

            Log.d("CameraView", "LiveStreamTask before get id");
            // streamIsActive is the only success signal of the whole chain started by
            // retrieveStreamUrl.
            activity.runOnUiThread(() -> {
                Log.d("CameraView", "LiveStreamTask onPostExecute");
                urlDelegate.streamIsActive();
            });

        }).start();

    }

}

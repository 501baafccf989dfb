/*
 * Connects the Twitch social network through a token saved in shared preferences. connect reads
 * the signed-in channel, stores its display name and stream key, and reports didConnect to the
 * delegate. retrieveStreamUrl builds an RTMP ingest URL from that key and reports the stream
 * active at once, ignoring the privacy argument. disconnect forgets the token and key, so
 * streaming fails until the next sign-in and connect.
 */
package com.zalnomex.pixemapp.social.networks;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.zalnomex.pixemapp.R;
import com.zalnomex.pixemapp.social.Privacy;
import com.zalnomex.pixemapp.social.SocialDelegate;
import com.zalnomex.pixemapp.social.SocialNetwork;
import com.zalnomex.pixemapp.social.SocialUrlDelegate;

import java.util.HashMap;
import java.util.Map;

/**
 * Network number 2. Signs in with the token saved by the OAuth redirect (twitch_token) and streams
 * to the channel's own ingest URL, so there is no privacy choice and no broadcast to wait for.
 */
public class Twitch extends SocialNetwork {

    private static final String CLIENT_ID = "YOUR_TWITCH_CLIENT_ID";

    final SocialDelegate delegate;
    final SharedPreferences sharedPref;
    final RequestQueue queue;
    /**
     * Null until connect succeeds, and again after disconnect. retrieveStreamUrl depends on it.
     */
    String streamKey;

    public Twitch(Resources resources, Context context, SocialDelegate delegate) {
        super("twitch", "Twitch", resources.getDrawable(R.drawable.social_twitch), resources.getDrawable(R.drawable.twitch_live), 2);
        this.delegate = delegate;
        this.sharedPref = context.getSharedPreferences(context.getString(R.string.shared_preference), Context.MODE_PRIVATE);
        // Each instance creates its own request queue.
        this.queue = Volley.newRequestQueue(context);
    }

    /**
     * Reads the signed-in channel with the saved token. A refused token is removed, so the network
     * stays disconnected until the next sign-in.
     */
    public void connect() {
        final String token = sharedPref.getString("twitch_token", null);
        // Without a saved token nothing is requested and the delegate is not called.
        if (token == null) {
            return;
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://api.twitch.tv/kraken/channel", null,
                response -> {
                    // optString with a null fallback leaves the nickname or key null when the
                    // response lacks that field.
                    setNickname(response.optString("display_name", null));
                    streamKey = response.optString("stream_key", null);
                    delegate.didConnect(this);
                },
                error -> {
                    Log.d("CameraView", "Twitch connect error: " + error);
                    // Only 4xx responses clear the token. Network errors and 5xx keep it for a
                    // later retry, and the delegate is not told either way.
                    if (error.networkResponse != null && error.networkResponse.statusCode >= 400 && error.networkResponse.statusCode < 500) {
                        sharedPref.edit().remove("twitch_token").apply();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Requests the v5 response format and sends the client id and the saved token in
                // OAuth form.
                headers.put("Accept", "application/vnd.twitchtv.v5+json");
                headers.put("Client-ID", CLIENT_ID);
                headers.put("Authorization", "OAuth " + token);
                return headers;
            }
        };
        queue.add(request);
    }

    @Override
    public void retrieveStreamUrl(SocialUrlDelegate delegate, Privacy privacy) {
        if (streamKey == null) {
            delegate.errorWithMessage("You've been disconnect from Twitch. Please Sign-In again.");
            return;
        }
        // The ingest URL is the fixed prefix followed by the stream key.
        delegate.streamWithUrl("rtmp://live.twitch.tv/app/" + streamKey);
        delegate.streamIsActive();
    }

    @Override
    public void stopStream(SocialUrlDelegate delegate, String streamId) {
        // Nothing is ended on the server side. The streamId argument is not used.
        delegate.stopStream();
    }

    @Override
    public void disconnect() {
        sharedPref.edit().remove("twitch_token").apply();
        // Clearing the key makes retrieveStreamUrl report the sign-in error until connect succeeds
        // again.
        streamKey = null;
    }

}

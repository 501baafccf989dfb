/*
 * Facebook network entry that signs out through the SDK login manager and manages live videos
 * through the Graph API. Starting a stream posts a live video with the chosen audience and reports
 * its URL, id and active state to the delegate. Stopping posts an end request for a given id. Both
 * requests are built on a new thread and sent asynchronously, and both stop without any callback
 * when no access token is current.
 */
package com.zalnomex.pixemapp.social.networks;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.zalnomex.pixemapp.R;
import com.zalnomex.pixemapp.social.Privacy;
import com.zalnomex.pixemapp.social.SocialNetwork;
import com.zalnomex.pixemapp.social.SocialUrlDelegate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook extends SocialNetwork {

    public Facebook(Resources resources) {

        super("facebook", "Facebook",
                resources.getDrawable(R.drawable.social_facebook),
                resources.getDrawable(R.drawable.ic_fblive_hex_rgb_1024),
                0);

    }

    /**
     * Logging out of the SDK session also clears the current access token that the stream methods
     * read.
     */
    @Override
    public void disconnect() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Identifiers are the values the Graph API privacy field takes; each option's number equals
     * its index in this list.
     */
    @Override
    public List<Privacy> getPrivacy() {
        List<Privacy> list = new ArrayList<>();
        list.add(new Privacy("SELF", "Only Me", 0));
        list.add(new Privacy("ALL_FRIENDS", "Friends", 1));
        list.add(new Privacy("EVERYONE", "Public", 2));
        return list;
    }

    @Override
    public void retrieveStreamUrl(SocialUrlDelegate delegate, Privacy privacy) {

        Thread thread = new Thread(() -> {

            Log.d("CameraView", "FacebookStreamTask doInBackground");

            Bundle parameters = new Bundle();


            // Choosing "Friends" sends privacy={"value":"ALL_FRIENDS"}; if put fails, the error is
            // only printed and an empty object is sent.
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("value", privacy.getIdentifier());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            parameters.putString("privacy", jsonObj.toString());
            // With no current token the thread ends silently: the delegate gets neither a URL nor
            // an error.
            final AccessToken token = AccessToken.getCurrentAccessToken();
            if (token == null) {
                return;
            }
            // POSTs to me/live_videos for the current user; the reply is expected to carry
            // secure_stream_url and id.
            GraphRequest createLiveVideoRequest = new GraphRequest(token,
                    "me/live_videos",
                    parameters,
                    HttpMethod.POST,
                    response -> {

                        Log.d("CameraView", "onCompleted: " + response);
                        Log.d("CameraView", "Response is not null");
                        JSONObject liveVideoObj = response.getJSONObject();
                        Log.d("CameraView", "Try to run");

                        // A response without a JSON body, as a failed request gives, is reported as
                        // an error.
                        if (liveVideoObj == null) {
                            delegate.errorWithMessage("Unknown Error : " + response);
                            return;
                        }

                        // Order matters. A missing secure_stream_url, as in an error body, skips all
                        // three calls, and a missing id leaves only streamWithUrl done; either is
                        // reported as an error.
                        try {
                            delegate.streamWithUrl(liveVideoObj.getString("secure_stream_url"));
                            delegate.retrieveMLiveId(liveVideoObj.getString("id"));
                            delegate.streamIsActive();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            delegate.errorWithMessage("Unknown Error : " + response);
                        }
                    });

            createLiveVideoRequest.executeAsync();
        });
        thread.start();

    }

    @Override
    public void stopStream(SocialUrlDelegate delegate, String streamId) {

        Thread thread = new Thread(() -> {

            Log.d("CameraView", "FacebookEndStreamTask doInBackground");
            final AccessToken token = AccessToken.getCurrentAccessToken();

            // Without a token nothing is sent and stopStream is never reported to the delegate.
            if (token == null) {
                return;
            }

            // For example, streamId "123" builds the path /123?end_live_video=true, with no other
            // parameters.
            GraphRequest endBroadcastRequest = new GraphRequest(
                    token,
                    "/" + streamId + "?end_live_video=true",
                    null,
                    HttpMethod.POST,
                    response -> {
                        Log.d("CameraView", "onCompleted: end live : " + response);
                        // Called once the request completes, whatever the response, so a failed
                        // end request is still reported as stopped.
                        delegate.stopStream();
                    });

            endBroadcastRequest.executeAsync();

        });
            thread.start();
    }

}

// Stand-in for the Facebook SDK's GraphRequest: the real HTTPS call to graph.facebook.com, answered on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private static final String GRAPH_URL = "https://graph.facebook.com/";

    private final AccessToken mAccessToken;
    private final String mGraphPath;
    private final Bundle mParameters;
    private final HttpMethod mHttpMethod;
    private final Callback mCallback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        mAccessToken = accessToken;
        mGraphPath = graphPath;
        mParameters = parameters;
        mHttpMethod = httpMethod;
        mCallback = callback;
    }

    /** Sends the request on a new thread; the response goes to the callback on the main thread. */
    public void executeAsync() {
        // Unlike the SDK, whose executeAsync returns the task it started, this stub returns
        // nothing and starts a plain thread for each call.
        new Thread(() -> {
            GraphResponse response = execute();
            new Handler(Looper.getMainLooper()).post(() -> {
                if (mCallback != null) {
                    mCallback.onCompleted(response);
                }
            });
        }).start();
    }

    private GraphResponse execute() {
        String path = mGraphPath.startsWith("/") ? mGraphPath.substring(1) : mGraphPath;
        String form = formFields();
        try {
            HttpURLConnection connection;
            if (mHttpMethod == HttpMethod.POST) {
                connection = (HttpURLConnection) new URL(GRAPH_URL + path).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            } else {
                // The path follows the host directly, with no Graph API version segment, whereas
                // the SDK's request adds the version to each URL.
                String url = GRAPH_URL + path + (path.contains("?") ? "&" : "?") + form;
                connection = (HttpURLConnection) new URL(url).openConnection();
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = in == null ? "" : readAll(in);
            connection.disconnect();
            return new GraphResponse(code, parseJson(body));
        } catch (IOException e) {
            return new GraphResponse(-1, null);
        }
    }

    /** The parameters and the access token, URL-encoded. */
    private String formFields() {
        StringBuilder fields = new StringBuilder();
        if (mParameters != null) {
            for (String key : mParameters.keySet()) {
                appendField(fields, key, String.valueOf(mParameters.get(key)));
            }
        }
        if (mAccessToken != null) {
            appendField(fields, "access_token", mAccessToken.getToken());
        }
        return fields.toString();
    }

    private static void appendField(StringBuilder fields, String key, String value) {
        if (fields.length() > 0) {
            fields.append('&');
        }
        fields.append(URLEncoder.encode(key, StandardCharsets.UTF_8))
                .append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    private static JSONObject parseJson(String body) {
        if (body.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }
}

/*
 * Wraps the lesson server's JSON endpoints over Volley. Each public call builds its body with
 * body() and hands it to send(), which adds the bearer token and routes the parsed response, or
 * the error text, to one success/error pair of listener methods. Login and registration store the
 * returned token and user object in this client, and later calls reuse that token. So login,
 * register or setToken has to come first for the header to carry a real token. JSON parse failures
 * and HTTP errors both end in the failure callback as a message string.
 */
package com.zalnomex.pixemapp;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Client of the live lesson server. Every request is JSON, signed with the saved token, and its
 * result goes to the listener on the main thread (Volley delivers there).
 */
public class LiveLessonAPIClient {

    private static final String TAG = "LiveLessonAPIClient";
    private static final String BASE_URL = "https://tv.example/api/";

    private final RequestQueue queue;
    private final LiveLessonApiClientInterface listener;
    /**
     * getHeaders reads this field when Volley asks for the headers, not when send() is called.
     */
    private String token;

    /**
     * The signed-in user: id, name, nickname and orders.
     */
    public JSONObject dataObject;

    public LiveLessonAPIClient(Context context, RequestQueue queue, LiveLessonApiClientInterface listener) {
        // With a null queue the client creates and uses its own queue.
        this.queue = queue != null ? queue : Volley.newRequestQueue(context);
        this.listener = listener;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /**
     * Reads the signed-in user with the saved token. Without a token nobody is signed in, so
     * nothing is asked.
     */
    public void connectGetProfile() {
        // With a null or empty token the method returns quietly, and no listener method is called.
        if (token == null || token.isEmpty()) {
            return;
        }
        send(Request.Method.GET, "profile", null, response -> {
            // A missing "user" object throws JSONException, which send() turns into
            // llApiOnConnectError.
            dataObject = response.getJSONObject("user");
            listener.llApiOnConnectSuccess(this);
        }, listener::llApiOnConnectError);
    }

    public void login(String email, String password) {
        send(Request.Method.POST, "login", body("email", email, "password", password), response -> {
            // The token is replaced only on success, so a failed login keeps any earlier token.
            token = response.getString("token");
            dataObject = response.getJSONObject("user");
            listener.llApiOnConnectSuccess(this);
        }, listener::llApiOnConnectError);
    }

    public void register(String email, String password, String name, String nickname) {
        send(Request.Method.POST, "register", body("email", email, "password", password, "name", name, "nickname", nickname), response -> {
            token = response.getString("token");
            dataObject = response.getJSONObject("user");
            listener.llApiOnRegisterSuccess(this);
        }, listener::llApiOnRegisterError);
    }

    public void call(String nickname) {
        // The raw response object goes to the listener unchanged.
        send(Request.Method.POST, "call", body("nickname", nickname), listener::llApiCallSuccess, listener::llApiCallError);
    }

    public void addOrderKey(String code, String robotId, String deviceId) {
        send(Request.Method.POST, "orders", body("code", code, "robot_id", robotId, "device_id", deviceId),
                response -> listener.llApiCodeValidationSuccess(this, response), listener::llApiCodeValidationError);
    }

    /**
     * May throw JSONException so handlers can use the strict getters. send() catches it and
     * reports it as a failure.
     */
    private interface Success {
        void onResponse(JSONObject response) throws JSONException;
    }

    private interface Failure {
        void onError(String errorStr);
    }

    /**
     * Arguments alternate key and value, and the count must be even. For example, body("code",
     * "7", "robot_id", "r1") gives {"code":"7","robot_id":"r1"}.
     */
    private static JSONObject body(String... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put(pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    private void send(int method, String path, JSONObject body, Success success, Failure failure) {
        // A null body, as used for the profile GET, sends the request without a JSON body.
        JsonObjectRequest request = new JsonObjectRequest(method, BASE_URL + path, body, response -> {
            try {
                success.onResponse(response);
            } catch (JSONException e) {
                // Parse errors in a success handler become failures carrying the exception's
                // message.
                failure.onError(e.getMessage());
            }
        }, error -> failure.onError(errorText(error))) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };
        queue.add(request);
    }

    /**
     * The server's own "error" text when the body carries one, else Volley's message.
     */
    private static String errorText(VolleyError error) {
        Log.d(TAG, "request failed: " + error);
        // networkResponse is null when no HTTP response arrived, for example on a timeout, so only
        // Volley's own message is available.
        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                JSONObject body = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8));
                if (body.has("error")) {
                    return body.getString("error");
                }
            } catch (JSONException e) {
                // Not JSON: fall back to Volley's message.
            }
        }
        // If Volley gives no message, the error's class name is used, for example "TimeoutError".
        return error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
    }
}

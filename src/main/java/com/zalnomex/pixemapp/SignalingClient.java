/*
 * Keeps one process-wide socket.io connection for call signaling. init closes any earlier socket,
 * registers the event handlers, then connects. On every connect the client registers the user,
 * rejoins the stored room and asks the callback to start. Incoming "message" events are dispatched
 * by their type field, and "endcall" ends the call. The emit methods turn SDP descriptions and ICE
 * candidates into the same message shape. init must run before join, reconnect or any emit, since
 * these use socket directly.
 */
package com.zalnomex.pixemapp;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.net.URISyntaxException;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * The lesson call's signaling channel: a socket.io connection to the lesson server that registers
 * this user, joins the call's room and relays the WebRTC offer, answer and candidates.
 * Callbacks run on the socket's own thread.
 */
public class SignalingClient {

    private static final String TAG = "SignalingClient";
    private static final String URL = "https://tv.example";
    /**
     * Created lazily. getInstance is synchronized so concurrent first calls share one instance.
     */
    private static SignalingClient instance;

    public Socket socket;
    public String room;
    /**
     * Replaced by each init. Handlers read it when an event fires.
     */
    private SignalingInterface callback;

    public static synchronized SignalingClient getInstance() {
        if (instance == null) {
            instance = new SignalingClient();
        }
        return instance;
    }

    /**
     * Connects and registers the signed-in user. Each (re)connection registers again and joins the
     * current room, if any, before onTryToStart.
     */
    public void init(SignalingInterface signalingInterface, String id, String nickname) {
        this.callback = signalingInterface;
        if (socket != null) {
            // Closing the previous socket keeps its handlers from firing alongside the new ones.
            socket.close();
        }
        try {
            socket = IO.socket(URL);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            // With an unparsable URL nothing is connected and no callback fires.
            return;
        }
        socket.on(Socket.EVENT_CONNECT, args -> {
            Log.d(TAG, "connected");
            JSONObject register = new JSONObject();
            try {
                register.put("id", id);
                register.put("nickname", nickname);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            socket.emit("register", register);
            // Because the room outlives a dropped connection, rejoining here on every connect
            // restores membership after reconnects.
            if (room != null) {
                socket.emit("join", room);
            }
            callback.onTryToStart();
        });
        socket.on("message", args -> {
            // Messages are dispatched by type, compared without case. A missing type gives ""
            // through optString, so that message and unknown types are ignored.
            JSONObject data = (JSONObject) args[0];
            Log.d(TAG, "message: " + data);
            String type = data.optString("type");
            if (type.equalsIgnoreCase("offer")) {
                callback.onOfferReceived(data);
            } else if (type.equalsIgnoreCase("answer")) {
                callback.onAnswerReceived(data);
            } else if (type.equalsIgnoreCase("candidate")) {
                callback.onIceCandidateReceived(data);
            }
        });
        socket.on("endcall", args -> callback.didReceiveEndCall());
        socket.connect();
    }

    public void join(String channel) {
        // The room is stored before emitting, so a later reconnect rejoins it through the connect
        // handler.
        room = channel;
        socket.emit("join", channel);
    }

    /**
     * Drops and reopens the connection; the connect handler joins the room again.
     */
    public void reconnect() {
        // Disconnecting and connecting again fires EVENT_CONNECT, which re-registers the user and
        // rejoins the room.
        socket.disconnect();
        socket.connect();
    }

    public void emitMessage(SessionDescription message) {
        JSONObject object = new JSONObject();
        try {
            // canonicalForm yields the lowercase type name, such as "offer" or "answer", that the
            // message handler dispatches on.
            object.put("type", message.type.canonicalForm());
            object.put("sdp", message.description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        socket.emit("message", object);
    }

    public void emitIceCandidate(IceCandidate iceCandidate) {
        JSONObject object = new JSONObject();
        try {
            object.put("type", "candidate");
            // The keys id, label and candidate carry sdpMid, sdpMLineIndex and the candidate line.
            // The receiving side must read the same keys.
            object.put("id", iceCandidate.sdpMid);
            object.put("label", iceCandidate.sdpMLineIndex);
            object.put("candidate", iceCandidate.sdp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        socket.emit("message", object);
    }

    public interface SignalingInterface {
        void onOfferReceived(JSONObject data);

        void onAnswerReceived(JSONObject data);

        void onIceCandidateReceived(JSONObject data);

        void onTryToStart();

        void didReceiveEndCall();
    }
}

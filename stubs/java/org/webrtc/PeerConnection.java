// Stand-in for WebRTC's PeerConnection: answers a remote offer, gathers one local host candidate and reports the ICE state (no media is sent).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class PeerConnection {

    public enum IceConnectionState {
        NEW,
        CHECKING,
        CONNECTED,
        FAILED,
        CLOSED
    }

    public enum SdpSemantics {
        UNIFIED_PLAN
    }

    public static class IceServer {

        public final String uri;
        public final String username;
        public final String password;

        private IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {

            private final String uri;
            private String username = "";
            private String password = "";

            private Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(uri, username, password);
            }
        }
    }

    public static class RTCConfiguration {

        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics;
        public boolean enableCpuOveruseDetection = true;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {

        void onIceConnectionChange(IceConnectionState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static final String HOST_CANDIDATE = "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host";

    private final Observer observer;
    private final Executor signalingThread;
    private final List<MediaStreamTrack> senders = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private int remoteCandidates;
    private Integer minBitrateBps;
    private Integer currentBitrateBps;
    private Integer maxBitrateBps;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;

    PeerConnection(Observer observer, Executor signalingThread) {
        this.observer = observer;
        this.signalingThread = signalingThread;
    }

    /**
     * WebRTC rejects a malformed or out-of-order description through onSetFailure, but this stub
     * stores any description and always reports success.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.execute(() -> {
            remoteDescription = sdp;
            sdpObserver.onSetSuccess();
            checkConnected();
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> {
            if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, answerFor(remoteDescription.description)));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.execute(() -> {
            localDescription = sdp;
            sdpObserver.onSetSuccess();
            if (iceConnectionState != IceConnectionState.CLOSED) {
                // WebRTC gathers candidates from the host and the configured ICE servers, but this
                // stub reports one fixed loopback host candidate per local description.
                observer.onIceCandidate(new IceCandidate(firstMid(sdp.description), 0, HOST_CANDIDATE));
            }
            checkConnected();
        });
    }

    /**
     * The candidate's content is ignored and only counted, and true comes back before it is
     * queued, whereas WebRTC can return false for a candidate it cannot add.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        signalingThread.execute(() -> {
            remoteCandidates++;
            checkConnected();
        });
        return true;
    }

    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        senders.add(track);
    }

    /**
     * The values are only stored and nothing is sent, so no limit takes effect, unlike WebRTC,
     * which applies them to its senders.
     */
    public boolean setBitrate(Integer min, Integer current, Integer max) {
        minBitrateBps = min;
        currentBitrateBps = current;
        maxBitrateBps = max;
        return true;
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    public void close() {
        signalingThread.execute(() -> setIceConnectionState(IceConnectionState.CLOSED));
    }

    // Connectivity checks begin once both descriptions and a remote candidate are known; the local
    // host candidate always answers here.
    private void checkConnected() {
        if (iceConnectionState == IceConnectionState.NEW && localDescription != null && remoteDescription != null
                && remoteCandidates > 0) {
            // WebRTC stays in CHECKING until a candidate pair succeeds, but here CONNECTED follows
            // at once.
            setIceConnectionState(IceConnectionState.CHECKING);
            setIceConnectionState(IceConnectionState.CONNECTED);
        }
    }

    private void setIceConnectionState(IceConnectionState state) {
        iceConnectionState = state;
        observer.onIceConnectionChange(state);
    }

    private static String firstMid(String sdp) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("a=mid:")) {
                return line.substring("a=mid:".length());
            }
        }
        return "0";
    }

    // The answer accepts every media section of the offer: it takes the active DTLS role, mirrors
    // one-way directions and leaves out the offerer's candidates.
    private static String answerFor(String offer) {
        StringBuilder answer = new StringBuilder();
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("a=candidate:") || line.equals("a=end-of-candidates")) {
                continue;
            }
            switch (line) {
                case "a=setup:actpass":
                    line = "a=setup:active";
                    break;
                case "a=sendonly":
                    line = "a=recvonly";
                    break;
                case "a=recvonly":
                    line = "a=sendonly";
                    break;
                default:
                    break;
            }
            answer.append(line).append("\r\n");
        }
        return answer.toString();
    }
}

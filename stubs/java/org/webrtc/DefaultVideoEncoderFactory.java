// Stand-in for WebRTC's DefaultVideoEncoderFactory: names the codecs a call may offer (nothing is encoded here).
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultVideoEncoderFactory {

    private final boolean enableH264HighProfile;

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        this.enableH264HighProfile = enableH264HighProfile;
    }

    /**
     * A fixed list whatever the device has; the GL context and Intel VP8 flag are ignored.
     */
    public VideoCodecInfo[] getSupportedCodecs() {
        List<VideoCodecInfo> codecs = new ArrayList<>();
        codecs.add(new VideoCodecInfo("VP8", new HashMap<>()));
        if (enableH264HighProfile) {
            codecs.add(new VideoCodecInfo("H264", h264Params("640c1f")));
        }
        codecs.add(new VideoCodecInfo("H264", h264Params("42e01f")));
        return codecs.toArray(new VideoCodecInfo[0]);
    }

    private static Map<String, String> h264Params(String profileLevelId) {
        Map<String, String> params = new HashMap<>();
        params.put("level-asymmetry-allowed", "1");
        params.put("packetization-mode", "1");
        params.put("profile-level-id", profileLevelId);
        return params;
    }
}

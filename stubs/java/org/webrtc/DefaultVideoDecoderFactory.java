// Stand-in for WebRTC's DefaultVideoDecoderFactory: the decoder factory handed to the peer connection factory (nothing is decoded here).
package org.webrtc;

public class DefaultVideoDecoderFactory {

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}

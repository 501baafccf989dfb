// Stand-in for WebRTC's NV21Buffer: a camera preview frame (NV21) that converts to I420, scaled to its output size.
package org.webrtc;

import java.nio.ByteBuffer;

public class NV21Buffer implements VideoFrame.Buffer {

    private final byte[] data;
    private final int srcWidth;
    private final int srcHeight;
    private final int width;
    private final int height;

    /**
     * No release callback is taken, unlike WebRTC's constructor, as the bytes are never handed
     * back.
     */
    public NV21Buffer(byte[] data, int width, int height) {
        this(data, width, height, width, height);
    }

    private NV21Buffer(byte[] data, int srcWidth, int srcHeight, int width, int height) {
        this.data = data;
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        this.width = width;
        this.height = height;
    }

    /**
     * Only keeps the new size over the same bytes, and the scaling happens in toI420; WebRTC's
     * buffer offers cropAndScale with a crop rectangle instead.
     */
    NV21Buffer scale(int scaledWidth, int scaledHeight) {
        return new NV21Buffer(data, srcWidth, srcHeight, scaledWidth, scaledHeight);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        JavaI420Buffer out = JavaI420Buffer.allocate(width, height);
        ByteBuffer y = out.getDataY();
        ByteBuffer u = out.getDataU();
        ByteBuffer v = out.getDataV();
        for (int row = 0; row < height; row++) {
            int srcRow = row * srcHeight / height;
            for (int col = 0; col < width; col++) {
                y.put(row * width + col, data[srcRow * srcWidth + col * srcWidth / width]);
            }
        }
        // NV21 chroma: one interleaved V,U plane of half size after the Y plane.
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int srcChromaWidth = (srcWidth + 1) / 2;
        int srcChromaHeight = (srcHeight + 1) / 2;
        for (int row = 0; row < chromaHeight; row++) {
            int srcRow = row * srcChromaHeight / chromaHeight;
            for (int col = 0; col < chromaWidth; col++) {
                int index = srcWidth * srcHeight + (srcRow * srcChromaWidth + col * srcChromaWidth / chromaWidth) * 2;
                v.put(row * chromaWidth + col, data[index]);
                u.put(row * chromaWidth + col, data[index + 1]);
            }
        }
        return out;
    }

    // The frame bytes are the camera's Java array, freed by the collector.
    @Override
    public void retain() {
    }

    @Override
    public void release() {
    }
}

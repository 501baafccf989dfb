/*
 * Records received WebRTC frames to an MP4 file. While recording, each frame is posted to a
 * private handler thread, scaled and rotated into one YUV 4:2:0 byte array of fixed output size,
 * queued into an H.264 MediaCodec encoder, and the encoder's output is written to a MediaMuxer.
 * startRecord opens the muxer and then starts the encoder. stopRecord queues end of stream, drains
 * the encoder and releases both. Every codec and muxer step runs as a posted task on the one
 * looper, so start, frames and stop execute in the order they were posted and need no locking.
 */
package com.zalnomex.pixemapp;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import org.webrtc.EglBase;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A video sink that records the frames it receives to an MP4 file. Each frame is scaled to the
 * renderer's size, encoded as H.264 by MediaCodec and written by MediaMuxer. Frames are handled on
 * the renderer's own thread.
 */
public class VideoFileRendererB implements VideoSink {

    private static final String TAG = "VideoFileRendererB";
    private static final String MIME_TYPE = "video/avc";
    /**
     * FRAME_RATE and IFRAME_INTERVAL (seconds) are passed to the encoder format.
     */
    private static final int FRAME_RATE = 30;
    private static final int IFRAME_INTERVAL = 1;
    /**
     * Target bit rate of 4,000,000 bits per second.
     */
    private static final int BIT_RATE = 4000000;
    /**
     * Each dequeue waits at most 10,000 µs, or 10 ms.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * Caps end-of-stream draining at about 100 empty polls of 10 ms each, about one second.
     */
    private static final int MAX_EOS_TRIES = 100;

    public interface VFRRecordHandler {
        void onStartRecording(String path);

        void onStopRecording(String path);
    }

    /** True from construction until stopAndRelease. */
    public volatile boolean isRunning;
    /** True once the encoder has taken the first frame of a recording. */
    public volatile boolean encoderStarted;

    private final int outputFileWidth;
    private final int outputFileHeight;
    private final HandlerThread renderThread;
    private final Handler renderThreadHandler;
    /**
     * Written on the render thread and read from the frame-delivery thread in onFrame, so it is
     * volatile.
     */
    private volatile boolean recording;

    // Touched on the render thread only.
    private MediaCodec encoder;
    private MediaMuxer mediaMuxer;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Stays -1 until the encoder reports its output format and the track is added.
     */
    private int trackIndex = -1;
    private boolean muxerStarted;
    private int colorFormat;
    /**
     * A value of -1 marks that no frame has been timed yet in this recording. Timestamps are made
     * relative to the first frame.
     */
    private long firstFrameTimestampNs;
    private String recordPath;
    /**
     * Reused for every frame. It holds width × height × 3/2 bytes, for example 1280 × 720 gives
     * 1,382,400.
     */
    private byte[] yuv;

    public VideoFileRendererB(String outputFile, int outputFileWidth, int outputFileHeight, EglBase.Context sharedContext) {
        this.outputFileWidth = outputFileWidth;
        this.outputFileHeight = outputFileHeight;
        renderThread = new HandlerThread(TAG + "RenderThread");
        renderThread.start();
        // A handler on the thread's looper runs posted tasks one at a time, in order.
        renderThreadHandler = new Handler(renderThread.getLooper());
        isRunning = true;
    }

    public void startRecord(FileDescriptor fd, VFRRecordHandler handler) {
        renderThreadHandler.post(() -> {
            try {
                // The file-descriptor variant passes a null path, so both record handlers receive
                // null.
                mediaMuxer = new MediaMuxer(fd, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException e) {
                Log.e(TAG, "startRecord: " + e.getMessage());
                // If the muxer cannot be created, the encoder is not started, recording stays
                // false and the handler is not called.
                return;
            }
            startEncoder(null, handler);
        });
    }

    public void startRecord(String path, VFRRecordHandler handler) {
        renderThreadHandler.post(() -> {
            try {
                mediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException e) {
                Log.e(TAG, "startRecord: " + e.getMessage());
                return;
            }
            startEncoder(path, handler);
        });
    }

    public void stopRecord(VFRRecordHandler handler) {
        // Posted, so frames already queued are encoded before the stream is closed.
        renderThreadHandler.post(() -> finishRecording(handler));
    }

    public void stopAndRelease(VFRRecordHandler handler) {
        // Cleared at once on the caller's thread, so onFrame stops posting new frames before the
        // release task runs.
        isRunning = false;
        renderThreadHandler.post(() -> {
            // With no encoder, any muxer was already released by startEncoder, so there is nothing
            // to finish.
            if (encoder != null) {
                finishRecording(handler);
            }
            // After the looper quits, later posts return false, which onFrame handles by releasing
            // the frame itself.
            renderThread.quitSafely();
        });
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (!isRunning || !recording) {
            return;
        }
        // The frame is retained so its buffer outlives this callback until the posted task runs.
        // Each branch below releases it exactly once.
        frame.retain();
        if (!renderThreadHandler.post(() -> {
            encodeFrame(frame);
            frame.release();
        })) {
            // post fails once the looper has quit, so the frame is released here instead.
            frame.release();
        }
    }

    private void startEncoder(String path, VFRRecordHandler handler) {
        recordPath = path;
        try {
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (IOException e) {
            Log.e(TAG, "startEncoder: " + e.getMessage());
            releaseMuxer();
            return;
        }
        // The input layout is chosen afresh for each recording, and encodeFrame packs the chroma
        // planes to match it.
        colorFormat = pickColorFormat();
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, outputFileWidth, outputFileHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        // With no input surface, frames must be fed as byte buffers, which is why yuv is filled by
        // hand.
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        yuv = new byte[outputFileWidth * outputFileHeight * 3 / 2];
        firstFrameTimestampNs = -1;
        // Set only after the encoder is running, so onFrame posts frames only when they can be
        // encoded.
        recording = true;
        if (handler != null) {
            handler.onStartRecording(path);
        }
    }

    /**
     * The YUV 4:2:0 layout (semi-planar or planar) the first listed H.264 encoder takes;
     * semi-planar when no encoder is listed.
     */
    private static int pickColorFormat() {
        // The first listed encoder offering either of the two byte layouts decides. Other layouts,
        // such as the flexible one, are skipped.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(MIME_TYPE)) {
                    continue;
                }
                for (int format : info.getCapabilitiesForType(MIME_TYPE).colorFormats) {
                    if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                            || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                        return format;
                    }
                }
            }
        }
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }

    private void encodeFrame(VideoFrame frame) {
        if (encoder == null) {
            return;
        }
        // toI420 returns a buffer of its own, released at the end of the conversion.
        VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
        int width = i420.getWidth();
        int height = i420.getHeight();
        int rotation = frame.getRotation();
        int lumaSize = outputFileWidth * outputFileHeight;
        // Semi-planar puts U at lumaSize and V at lumaSize + 1, interleaved with step 2. Planar
        // puts U at lumaSize and V at lumaSize + lumaSize/4. For 640 × 480, lumaSize is 307,200,
        // so planar V starts at 384,000.
        boolean semiPlanar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        scalePlane(i420.getDataY(), i420.getStrideY(), width, height, rotation,
                outputFileWidth, outputFileHeight, 0, 1);
        // Rounds up so odd sizes keep their last chroma column or row. A width of 641 gives 321.
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        scalePlane(i420.getDataU(), i420.getStrideU(), chromaWidth, chromaHeight, rotation,
                outputFileWidth / 2, outputFileHeight / 2, lumaSize, semiPlanar ? 2 : 1);
        scalePlane(i420.getDataV(), i420.getStrideV(), chromaWidth, chromaHeight, rotation,
                outputFileWidth / 2, outputFileHeight / 2, semiPlanar ? lumaSize + 1 : lumaSize + lumaSize / 4, semiPlanar ? 2 : 1);
        i420.release();

        if (firstFrameTimestampNs < 0) {
            firstFrameTimestampNs = frame.getTimestampNs();
        }
        // Converts nanoseconds to microseconds since the first frame. A frame 33,366,666 ns after
        // it gets 33,366 µs.
        long presentationTimeUs = (frame.getTimestampNs() - firstFrameTimestampNs) / 1000;
        try {
            // If no input buffer frees up within the timeout, the frame is dropped, but pending
            // output is still drained.
            int inputIndex = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (inputIndex >= 0) {
                ByteBuffer input = encoder.getInputBuffer(inputIndex);
                input.clear();
                // The copy is capped so a codec buffer smaller than yuv cannot overflow.
                int size = Math.min(yuv.length, input.remaining());
                input.put(yuv, 0, size);
                encoder.queueInputBuffer(inputIndex, 0, size, presentationTimeUs, 0);
                encoderStarted = true;
            }
            // Non-final drain: it stops at the first empty poll so frame handling does not block.
            drainEncoder(false);
        } catch (IllegalStateException e) {
            Log.e(TAG, "encodeFrame: " + e.getMessage());
        }
    }

    /**
     * Nearest-neighbour scale of one plane, turned by the frame's rotation, into yuv starting at
     * offset, pixelStep bytes apart (2 for the interleaved chroma of the semi-planar layout).
     */
    private void scalePlane(ByteBuffer src, int stride, int srcWidth, int srcHeight, int rotation,
                            int dstWidth, int dstHeight, int offset, int pixelStep) {
        // For 90 and 270 degrees the source width and height swap. Scaling samples this turned
        // image.
        boolean turned = rotation == 90 || rotation == 270;
        int rotatedWidth = turned ? srcHeight : srcWidth;
        int rotatedHeight = turned ? srcWidth : srcHeight;
        for (int y = 0; y < dstHeight; y++) {
            // Nearest-neighbour row in the turned image. With rotatedHeight 1080 and dstHeight
            // 720, output row 3 reads row 4.
            int ry = y * rotatedHeight / dstHeight;
            int dst = offset + y * dstWidth * pixelStep;
            for (int x = 0; x < dstWidth; x++) {
                int rx = x * rotatedWidth / dstWidth;
                int sx;
                int sy;
                switch (rotation) {
                    // Maps the turned image's (rx, ry) back to source coordinates. For a 4 × 2
                    // source turned 90 degrees, (0, 0) reads source (0, 1).
                    case 90:
                        sx = ry;
                        sy = srcHeight - 1 - rx;
                        break;
                    case 180:
                        sx = srcWidth - 1 - rx;
                        sy = srcHeight - 1 - ry;
                        break;
                    case 270:
                        sx = srcWidth - 1 - ry;
                        sy = rx;
                        break;
                    default:
                        sx = rx;
                        sy = ry;
                }
                // Source rows are addressed by stride, which may exceed the width when rows are
                // padded.
                yuv[dst + x * pixelStep] = src.get(sy * stride + sx);
            }
        }
    }

    private void drainEncoder(boolean endOfStream) {
        int tries = 0;
        while (true) {
            int outputIndex = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // A normal drain ends on the first empty poll. The final drain keeps polling until
                // end of stream or more than 100 empty polls.
                if (!endOfStream || ++tries > MAX_EOS_TRIES) {
                    break;
                }
            } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The encoder reports its output format once before its first sample. The track
                // can only be added and the muxer started at this point.
                trackIndex = mediaMuxer.addTrack(encoder.getOutputFormat());
                mediaMuxer.start();
                muxerStarted = true;
            } else if (outputIndex >= 0) {
                ByteBuffer output = encoder.getOutputBuffer(outputIndex);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config went to the muxer with the output format.
                    bufferInfo.size = 0;
                }
                // Samples are written only after the muxer has started. Any that arrive earlier
                // are released without being written.
                if (bufferInfo.size != 0 && muxerStarted) {
                    output.position(bufferInfo.offset);
                    output.limit(bufferInfo.offset + bufferInfo.size);
                    mediaMuxer.writeSampleData(trackIndex, output, bufferInfo);
                }
                encoder.releaseOutputBuffer(outputIndex, false);
                // The end-of-stream buffer ends the final drain.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    private void finishRecording(VFRRecordHandler handler) {
        // Cleared first so onFrame stops posting. Frames already posted find encoder null below
        // and return.
        recording = false;
        if (encoder != null) {
            try {
                // If no input buffer frees up within the timeout, end of stream is not queued, and
                // the drain ends only after its empty-poll limit.
                int inputIndex = encoder.dequeueInputBuffer(TIMEOUT_US);
                if (inputIndex >= 0) {
                    encoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
                drainEncoder(true);
                encoder.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "finishRecording: " + e.getMessage());
            }
            // The encoder is released even when stopping it threw.
            encoder.release();
            encoder = null;
        }
        releaseMuxer();
        encoderStarted = false;
        if (handler != null) {
            // recordPath is null for recordings started on a file descriptor.
            handler.onStopRecording(recordPath);
        }
    }

    private void releaseMuxer() {
        if (mediaMuxer == null) {
            return;
        }
        try {
            if (muxerStarted) {
                // Only a started muxer is stopped. A stop failure is logged and the muxer is still
                // released.
                mediaMuxer.stop();
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "releaseMuxer: " + e.getMessage());
        }
        mediaMuxer.release();
        mediaMuxer = null;
        muxerStarted = false;
        trackIndex = -1;
    }
}

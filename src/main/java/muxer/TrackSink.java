/*
 * Declares an output that registers track formats, accepts sample buffers with their
 * MediaCodec.BufferInfo, and is released when done.
 */
package muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface TrackSink {

    void release();

    String getName();

    void writeSampleData(int outTrackIndex, ByteBuffer decoderOutputBuffer, MediaCodec.BufferInfo decoderOutputBufferInfo);

    int addTrack(MediaFormat outputFormat, int targetTrack);

}

/*
 * Defines the sample-reading contract that MediaExtractorSource implements; only duration and trim
 * range have defaults.
 */
package muxer;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * A simple interface for reading samples from a media source.
 */
public interface MediaSampleSource {

    default long getDuration() {
        // -1 stands for an unknown duration.
        return -1;
    }

    default TimeRange getTrimRange() {
        // Returns a fresh range on each call, spanning 0 to Long.MAX_VALUE, so nothing is trimmed.
        return new TimeRange(0L, Long.MAX_VALUE);
    }

    void release();

    void advance();

    int getSampleTrack();

    long getSampleTime();

    int getRotation();

    int getTrackCount();

    int readSampleData(ByteBuffer buffer, int offset);

    MediaFormat getTrackFormat(int track);

    long getSize();

    void selectTrack(int track);

    int getSampleFlags();

    void seekTo(long timeUs, int mode);


}

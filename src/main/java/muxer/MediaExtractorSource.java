/*
 * Reads media samples from a content URI through an Android MediaExtractor, which this object owns
 * until release is called. The constructor also opens a MediaMetadataRetriever once to read
 * rotation and duration and asks TranscoderUtils for the size. It then frees the retriever, so
 * those three getters return cached values. The trim range is fixed at construction, and every
 * other method forwards straight to the extractor.
 */
package muxer;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.linkedin.android.litr.exception.MediaSourceException;

import java.io.IOException;
import java.nio.ByteBuffer;

import com.linkedin.android.litr.utils.TranscoderUtils;

public class MediaExtractorSource implements MediaSampleSource {

    private final MediaExtractor extractor;
    private int rotation;
    private final long duration;
    private long size;
    private final TimeRange range;

    public MediaExtractorSource(Context context, Uri sourceFileUri) throws MediaSourceException {
        // Without a range the whole source is used, from 0 to Long.MAX_VALUE.
        this(context, sourceFileUri, new TimeRange(0L, Long.MAX_VALUE));
    }

    public MediaExtractorSource(Context context, Uri sourceFileUri, TimeRange range) throws MediaSourceException {
        this.range = range;

        extractor = new MediaExtractor();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            extractor.setDataSource(context, sourceFileUri, null);
            retriever.setDataSource(context, sourceFileUri);
        } catch (IOException e) {
            extractor.release();
            releaseRetriever(retriever);
            throw new MediaSourceException(MediaSourceException.Error.DATA_SOURCE, sourceFileUri, e);
        }

        String rotationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        // Rotation stays 0 when the key is absent; otherwise it holds the degrees reported by the
        // retriever.
        if (rotationString != null) {
            rotation = Integer.parseInt(rotationString);
        }

        String durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // The retriever reports milliseconds, e.g. "12000" means 12 s; kept in microseconds like
        // getSampleTime and the trim range. -1 means unknown, matching the interface default.
        this.duration = (durationString != null) ? Long.parseLong(durationString) * 1000 : -1;

        size = TranscoderUtils.getSize(context, sourceFileUri);

        releaseRetriever(retriever);
    }

    private void releaseRetriever(MediaMetadataRetriever retriever) {
        // release() declares IOException; the exception is ignored because the metadata is already
        // read and nothing further uses the retriever.
        try {
            retriever.release();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void release() {
        extractor.release();
    }

    @Override
    public void advance() {
        extractor.advance();
    }

    @Override
    public int getSampleTrack() {
        // Returns -1 once the extractor has no more samples for the selected tracks.
        return extractor.getSampleTrackIndex();
    }

    @Override
    public long getSampleTime() {
        return extractor.getSampleTime();
    }

    @Override
    public int getRotation() {
        return rotation;
    }

    @Override
    public int getTrackCount() {
        return extractor.getTrackCount();
    }

    @Override
    public int readSampleData(ByteBuffer byteBuffer, int offset) {
        // Returns the number of bytes written at offset, or -1 when no sample is left.
        return extractor.readSampleData(byteBuffer, offset);
    }

    @Override
    public MediaFormat getTrackFormat(int track) {
        return extractor.getTrackFormat(track);
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public void selectTrack(int track) {
        // Only selected tracks yield samples through advance and readSampleData.
        extractor.selectTrack(track);
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public TimeRange getTrimRange() {
        return range;
    }

    @Override
    public int getSampleFlags() {
        return extractor.getSampleFlags();
    }

    @Override
    public void seekTo(long timeUs, int mode) {
        // mode takes a MediaExtractor.SEEK_TO_* constant, and timeUs is in microseconds.
        extractor.seekTo(timeUs, mode);
    }
}

package muxer;

import android.media.MediaMuxer;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Factory for creating a {@link MediaMuxer}.
 */
public final class MuxerFactory {

    /**
     * Create a {@link MediaMuxer}
     *
     * @param out the file descriptor to use as output
     * @param outputFormat the output format of the muxer
     * @return a new {@link MediaMuxer} instance
     * @throws IOException if unable to create the muxer instance
     */
    public static MediaMuxer createMuxer(FileDescriptor out, int outputFormat) throws IOException {
        // outputFormat is one of the MediaMuxer.OutputFormat constants. The descriptor must be
        // writable and seekable. The caller must start, stop and release the muxer.
        return new MediaMuxer(out, outputFormat);
    }
}

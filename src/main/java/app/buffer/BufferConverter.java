package app.buffer;

import androidx.media3.common.Metadata;

public interface BufferConverter {

    /**
     * Converts one filled sample buffer into an Metadata result.
     */
    Metadata convert(SampleBuffer source);
}

package app.buffer;

import androidx.media3.common.f0_2;

public interface BufferConverter {

    /**
     * Converts one filled sample buffer into an f0_2 result.
     */
    f0_2 convert(SampleBuffer source);
}

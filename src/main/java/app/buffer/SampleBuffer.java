/*
 * Decoder input buffer that also carries a public microsecond timestamp, timeUs.
 */
package app.buffer;

import androidx.media3.decoder.DecoderInputBuffer;

public final class SampleBuffer extends DecoderInputBuffer {

    public long timeUs;

    public SampleBuffer() {
        // buffer replacement mode 1
        super(1);
    }
}

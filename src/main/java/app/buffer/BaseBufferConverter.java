/*
 * Checks a sample buffer before conversion: its data must be non-null, positioned at 0 and backed
 * by an array at offset 0, so subclasses can read the backing array directly from index 0.
 */
package app.buffer;

import androidx.media3.common.Metadata;

import java.nio.ByteBuffer;

public abstract class BaseBufferConverter implements BufferConverter {

    protected abstract Metadata convertBuffer(SampleBuffer inputBuffer, ByteBuffer byteBuffer);

    @Override
    public final Metadata convert(SampleBuffer input) {
        ByteBuffer buffer = androidx.media3.common.util.Assertions.checkNotNull(input.data);

        androidx.media3.common.util.Assertions.checkArgument(buffer.position() == 0
                && buffer.hasArray()
                && buffer.arrayOffset() == 0);

        return convertBuffer(input, buffer);
    }
}

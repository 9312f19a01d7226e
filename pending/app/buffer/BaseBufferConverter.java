package app.buffer;

import androidx.media3.common.f0_2;

import java.nio.ByteBuffer;

public abstract class BaseBufferConverter implements BufferConverter {

    protected abstract f0_2 convertBuffer(SampleBuffer inputBuffer, ByteBuffer byteBuffer);

    /**
     * Fails before any subclass code runs if the buffer has no data.
     */
    @Override
    public final f0_2 convert(SampleBuffer input) {
        ByteBuffer buffer = common.Checks.checkNotNull(input.d);

        // A backing array at offset 0 with position 0 means array indexes equal buffer positions,
        // so subclasses can read array() directly.
        common.Checks.checkArgument(buffer.position() == 0
                && buffer.hasArray()
                && buffer.arrayOffset() == 0);

        return convertBuffer(input, buffer);
    }
}

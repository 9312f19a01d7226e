/*
 * Copies one sample. The source buffer's remaining bytes go into a new buffer, which is flipped
 * for reading, and info is copied with its offset reset to 0.
 */
package muxer

import android.media.MediaCodec
import java.nio.Buffer
import java.nio.ByteBuffer

internal class SampleChunk(val targetTrack: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {

    val buffer: ByteBuffer = ByteBuffer.allocate(buffer.capacity())
    val info: MediaCodec.BufferInfo

    init {
        this.info = MediaCodec.BufferInfo().apply {
            set(0, info.size, info.presentationTimeUs, info.flags)
        }
        this.buffer.put(buffer)
        (this.buffer as Buffer).flip()
    }
}

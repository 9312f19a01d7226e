/*
 * Reads a RIFF/WAVE file into mono float samples for use as reference audio. It walks the chunks
 * after the 12-byte header, takes format fields from the "fmt " chunk and samples from the first
 * "data" chunk, and accepts only 16-bit PCM made of whole frames. Any other input fails with
 * IllegalArgumentException, and channels are averaged into one sample per frame.
 */
package com.solviria.app.reader.tts.offline

import offlinetts.models.ReferenceAudio
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object ReferenceWavLoader {

    /**
     * These little-endian helpers read at absolute byte offsets, and ByteBuffer.wrap throws if the
     * range runs past the array.
     */
    private fun ByteArray.readIntLe(offset: Int): Int =
        ByteBuffer.wrap(this, offset, Int.SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN).int

    private fun ByteArray.readUnsignedShortLe(offset: Int): Int =
        ByteBuffer.wrap(this, offset, Short.SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xffff

    private fun ByteArray.readFourCc(offset: Int): String =
        String(this, offset, 4, Charsets.US_ASCII)

    fun load(file: File): ReferenceAudio {
        require(file.isFile && file.length() >= 44) { "Invalid reference WAV size" }
        val bytes = file.readBytes()
        // The length is checked again on the bytes actually read, before any header field is
        // accessed.
        require(bytes.size >= 44 && bytes.readFourCc(0) == "RIFF" && bytes.readFourCc(8) == "WAVE") {
            "Invalid reference WAV header"
        }
        var audioFormat = 0
        var channelCount = 0
        var sampleRate = 0
        var bitsPerSample = 0
        var blockAlign = 0
        var dataOffset = -1
        var dataSize = 0
        var offset = 12
        // The loop runs while a full 8-byte chunk header fits. The size is read as a signed int,
        // so values of 2^31 or more come out negative and are rejected, as are sizes that run past
        // the end of the file.
        while (offset <= bytes.size - 8) {
            val size = bytes.readIntLe(offset + 4).toLong()
            val body = offset + 8
            require(size >= 0 && size <= bytes.size.toLong() - body) { "Invalid reference WAV chunk" }
            when (bytes.readFourCc(offset)) {
                "fmt " -> {
                    require(size >= 16) { "Invalid reference WAV format" }
                    audioFormat = bytes.readUnsignedShortLe(body)
                    // The fields sit at fixed positions in the fmt body: channels at body+2,
                    // sample rate at body+4, block align at body+12 and bits per sample at
                    // body+14.
                    channelCount = bytes.readUnsignedShortLe(offset + 10)
                    sampleRate = bytes.readIntLe(offset + 12)
                    blockAlign = bytes.readUnsignedShortLe(offset + 20)
                    bitsPerSample = bytes.readUnsignedShortLe(offset + 22)
                }
                "data" -> if (dataOffset < 0) {
                    dataOffset = body
                    dataSize = size.toInt()
                }
            }
            // A chunk of odd size is followed by one pad byte, so after a 17-byte chunk the next
            // header starts 18 bytes after body.
            offset = body + size.toInt() + (size.toInt() and 1)
        }
        // blockAlign must equal channelCount * 2 and must divide dataSize, so the data holds only
        // whole frames of 16-bit samples.
        require(
            audioFormat == 1 && channelCount > 0 && sampleRate > 0 &&
                bitsPerSample == 16 && blockAlign == channelCount * 2 &&
                dataOffset >= 0 && dataSize > 0 && dataSize % blockAlign == 0,
        ) { "Unsupported reference WAV encoding" }
        val data = ByteBuffer.wrap(bytes, dataOffset, dataSize)
            .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val frameCount = dataSize / blockAlign
        // Samples are interleaved by channel. Each is scaled by 1/32768 into [-1, 1) and then
        // averaged, so a stereo frame of 16384 and -16384 becomes 0.
        val samples = FloatArray(frameCount) { frame ->
            var total = 0f
            for (channel in 0 until channelCount) {
                total += data[frame * channelCount + channel] / 32768f
            }
            total / channelCount
        }
        return ReferenceAudio(samples, sampleRate)
    }
}

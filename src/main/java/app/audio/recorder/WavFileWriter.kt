/*
 * Writes 16-bit PCM chunks into a WAV file whose header is filled in only at the end. start
 * creates parent directories, replaces any existing file and writes 44 zero bytes. write appends
 * raw audio and counts it. stop closes the stream and, if any audio was counted, reopens the file
 * and overwrites the header. The header's sizes come from that count, and its rate and channels
 * come from the config passed in.
 */
package app.audio.recorder

import android.media.AudioFormat
import app.log.ReaderLogger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile

/**
 * WAV 文件写入器
 */
class WavFileWriter(private val file: File) : AudioWriter {

    companion object {
        /**
         * Size of a canonical PCM header: the RIFF descriptor (12 bytes), the fmt chunk (24) and
         * the data chunk header (8).
         */
        private const val HEADER_SIZE = 44
        private const val BITS_PER_SAMPLE = 16
    }

    /**
     * Counts only audio bytes, never the header, and becomes the data chunk size.
     */
    private var bytesWritten = 0L
    private var outputStream: FileOutputStream? = null

    /**
     * 打开文件并写入占位 Header
     */
    @Throws(IOException::class)
    fun start() {
        ReaderLogger.info("AudioFileWriter", "start: Target file path = ${file.absolutePath}")
        try {
            val parent = file.parentFile
            // Missing directories are created, but a failed mkdirs is only logged. The
            // FileOutputStream below then fails with an IOException.
            if (parent != null && !parent.exists()) {
                val created = parent.mkdirs()
                ReaderLogger.debug("AudioFileWriter", "Parent directory created: $created")
            }
            if (file.exists()) {
                val deleted = file.delete()
                ReaderLogger.debug("AudioFileWriter", "Existing file deleted: $deleted")
            }
            outputStream = FileOutputStream(file)
            // Reset so that a writer started again counts only the new file's audio.
            bytesWritten = 0L
            writeHeaderPlaceholder()
            ReaderLogger.info("AudioFileWriter", "start: FileOutputStream initialized and header placeholder written")
        } catch (e: IOException) {
            ReaderLogger.error("AudioFileWriter", "start: Failed to initialize file writer", e)
            // Rethrown to the caller. If the stream itself could not be opened, outputStream stays
            // null and write does nothing.
            throw e
        }
    }

    fun write(data: ByteArray) {
        // Before start or after stop there is no stream, and the chunk is dropped.
        val stream = outputStream ?: return
        try {
            stream.write(data)
            // Counted only after a successful write. A failed write is logged and swallowed, so
            // later chunks are still attempted.
            bytesWritten += data.size
        } catch (e: IOException) {
            ReaderLogger.error("AudioFileWriter", "write: Error writing audio data", e)
        }
    }

    override fun stop(config: AudioRecorderConfig) {
        ReaderLogger.info("AudioFileWriter", "stop: Total audio bytes recorded = $bytesWritten")
        try {
            outputStream?.let { stream ->
                stream.flush()
                // Closed before the header is rewritten through a separate RandomAccessFile.
                stream.close()
            }
            outputStream = null
            
            // With no audio counted, the header stays as 44 zero bytes.
            if (bytesWritten > 0) {
                updateWavHeader(config)
                ReaderLogger.info("AudioFileWriter", "stop: WAV header updated successfully for ${file.name}")
            } else {
                ReaderLogger.warn("AudioFileWriter", "stop: No data was recorded, file might be invalid")
            }
        } catch (e: IOException) {
            ReaderLogger.error("AudioFileWriter", "stop: Error closing file or updating header", e)
        }
    }

    /**
     * 写入一个 44 字节的占位数据
     */
    private fun writeHeaderPlaceholder() {
        try {
            outputStream?.write(ByteArray(HEADER_SIZE))
        } catch (e: IOException) {
            ReaderLogger.error("AudioFileWriter", "writeWavHeaderPlaceholder: Failed", e)
            throw e
        }
    }

    /**
     * 停止录制后更新 Header 中的长度信息
     */
    private fun updateWavHeader(config: AudioRecorderConfig) {
        // Any channel mask other than CHANNEL_IN_MONO is written as 2 channels.
        val channels = if (config.channelConfig == AudioFormat.CHANNEL_IN_MONO) 1 else 2
        ReaderLogger.debug("AudioFileWriter", "updateWavHeader: SampleRate=${config.sampleRate}, Channels=$channels, AudioLen=$bytesWritten")
        
        var randomAccessFile: RandomAccessFile? = null
        try {
            // Mode "rw" opens the existing file without truncating it, so the audio after the
            // header is kept.
            randomAccessFile = RandomAccessFile(file, "rw")
            val header = buildWavHeader(bytesWritten, config.sampleRate.toLong(), channels)
            try {
                // Seeks to the start so the 44 placeholder bytes are overwritten in place.
                randomAccessFile.seek(0)
                randomAccessFile.write(header)
            } catch (e: IOException) {
                ReaderLogger.error("AudioFileWriter", "updateWavHeader: Failed to update fields", e)
            }
        } catch (e: IOException) {
            ReaderLogger.error("AudioFileWriter", "updateWavHeader: Failed to update fields", e)
        } finally {
            try {
                randomAccessFile?.close()
            } catch (e: IOException) {
                // ignore
            }
        }
    }

    /**
     * 构建 WAV Header 字节数组
     */
    private fun buildWavHeader(audioLen: Long, sampleRate: Long, channels: Int): ByteArray {
        // The RIFF size leaves out the 8-byte "RIFF" id and size field, so it is 44 - 8 = 36 plus
        // the audio. Example: 48000 audio bytes at 24000 Hz mono give a RIFF size of 48036, a byte
        // rate of 24000 * 1 * 16 / 8 = 48000 and a block align of 2.
        val totalDataLen = audioLen + 36
        val byteRate = sampleRate * channels * BITS_PER_SAMPLE / 8

        // Multi-byte fields are little-endian, lowest byte first, and each length is cut to its
        // low 32 bits. The fmt chunk declares size 16 and format 1 (PCM).
        return byteArrayOf(
            'R'.code.toByte(), 'I'.code.toByte(), 'F'.code.toByte(), 'F'.code.toByte(),
            (totalDataLen and 0xff).toByte(), ((totalDataLen shr 8) and 0xff).toByte(),
            ((totalDataLen shr 16) and 0xff).toByte(), ((totalDataLen shr 24) and 0xff).toByte(),
            'W'.code.toByte(), 'A'.code.toByte(), 'V'.code.toByte(), 'E'.code.toByte(),
            'f'.code.toByte(), 'm'.code.toByte(), 't'.code.toByte(), ' '.code.toByte(),
            16, 0, 0, 0,
            1, 0,
            channels.toByte(), 0,
            (sampleRate and 0xff).toByte(), ((sampleRate shr 8) and 0xff).toByte(),
            ((sampleRate shr 16) and 0xff).toByte(), ((sampleRate shr 24) and 0xff).toByte(),
            (byteRate and 0xff).toByte(), ((byteRate shr 8) and 0xff).toByte(),
            ((byteRate shr 16) and 0xff).toByte(), ((byteRate shr 24) and 0xff).toByte(),
            (channels * BITS_PER_SAMPLE / 8).toByte(), 0,
            BITS_PER_SAMPLE.toByte(), 0,
            'd'.code.toByte(), 'a'.code.toByte(), 't'.code.toByte(), 'a'.code.toByte(),
            (audioLen and 0xff).toByte(), ((audioLen shr 8) and 0xff).toByte(),
            ((audioLen shr 16) and 0xff).toByte(), ((audioLen shr 24) and 0xff).toByte()
        )
    }
}

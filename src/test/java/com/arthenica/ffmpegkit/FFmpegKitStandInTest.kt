package com.arthenica.ffmpegkit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The ffmpeg-kit stand-in: it reads WAV lengths, copies when no transcoding is needed, and fails plainly otherwise. */
class FFmpegKitStandInTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /** A 16-bit mono PCM WAV of [seconds] at 8000 Hz (byte rate 16000). */
    private fun wav(name: String, seconds: Int): File {
        val data = ByteArray(16000 * seconds)
        val b = ByteBuffer.allocate(44 + data.size).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(data.size).put(data)
        return tmp.newFile(name).apply { writeBytes(b.array()) }
    }

    @Test
    fun probeReadsTheLengthOfAWav() {
        val info = FFprobeKit.getMediaInformation(wav("a.wav", 3).path).mediaInformation
        assertEquals(3.0, info!!.duration.toDouble(), 1e-9)
    }

    @Test
    fun probeHasNoInformationForOtherFiles() {
        val other = tmp.newFile("a.m4a").apply { writeBytes(ByteArray(100)) }
        val session = FFprobeKit.getMediaInformation(other.path)
        assertNull(session.mediaInformation)
        assertTrue(session.allLogsAsString.isNotEmpty())
    }

    @Test
    fun aCutPastTheEndOfTheSameFormatIsACopy() {
        val input = wav("in.wav", 2)
        val output = File(tmp.root, "out.wav")
        val session = FFmpegKit.executeWithArguments(arrayOf("-y", "-ss", "0.0", "-i", input.path, "-to", "180.0", "-vn", output.path))
        assertTrue(ReturnCode.isSuccess(session.returnCode))
        assertTrue(input.readBytes().contentEquals(output.readBytes()))
    }

    @Test
    fun aCutInsideTheFileFails() {
        val input = wav("in.wav", 5)
        val output = File(tmp.root, "out.wav")
        val session = FFmpegKit.executeWithArguments(arrayOf("-y", "-ss", "0.0", "-i", input.path, "-to", "2.0", output.path))
        assertFalse(ReturnCode.isSuccess(session.returnCode))
        assertFalse(output.exists())
    }

    @Test
    fun transcodingFails() {
        val input = wav("in.wav", 1)
        val toAac = FFmpegKit.executeWithArguments(arrayOf("-y", "-i", input.path, "-vn", "-acodec", "aac", "-ab", "128k", File(tmp.root, "o.m4a").path))
        val toPcm = FFmpegKit.executeWithArguments(arrayOf("-y", "-i", input.path, "-f", "s16le", "-ac", "1", "-ar", "8000", File(tmp.root, "o.pcm").path))
        val sameExtOtherCodec = FFmpegKit.executeWithArguments(arrayOf("-y", "-i", input.path, "-acodec", "aac", File(tmp.root, "o.wav").path))
        assertFalse(ReturnCode.isSuccess(toAac.returnCode))
        assertFalse(ReturnCode.isSuccess(toPcm.returnCode))
        assertFalse(ReturnCode.isSuccess(sameExtOtherCodec.returnCode))
        assertTrue(toAac.allLogsAsString.contains("not available"))
    }

    @Test
    fun aMissingInputFails() {
        val session = FFmpegKit.executeWithArguments(arrayOf("-y", "-i", File(tmp.root, "none.wav").path, File(tmp.root, "o.wav").path))
        assertFalse(ReturnCode.isSuccess(session.returnCode))
    }
}

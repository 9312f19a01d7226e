/*
 * Checks that ChunkedFileRequestBody writes only the bytes from start to start + chunkSize, stops
 * early at the end of the file, and reports progress for each write. The file is filled with a
 * repeating byte pattern, so output read from a wrong offset shows up in the byte comparison.
 */
package app.upload2

import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** One part of a chunked upload: exactly the bytes [start, start + chunkSize) of the file. */
class ChunkedFileRequestBodyTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private fun file(size: Int): Pair<File, ByteArray> {
        // The pattern repeats every 251 bytes, so a range read from a shifted offset gives
        // different bytes unless the shift is a multiple of 251. The offsets 5000 and 2048 are
        // not.
        val bytes = ByteArray(size) { (it % 251).toByte() }
        return tmp.newFile().apply { writeBytes(bytes) } to bytes
    }

    @Test
    fun writesOnlyItsChunkAndReportsEachWrite() {
        val (file, bytes) = file(20_000)
        val progress = mutableListOf<Long>()
        // The arguments are the file, start 5000, chunk size 10000, the media type and a callback
        // whose total is the chunk size.
        val body = ChunkedFileRequestBody(file, 5_000, 10_000, "application/octet-stream".toMediaType()) { written, total ->
            assertEquals(10_000L, total)
            progress += written
        }
        val sink = Buffer()
        body.writeTo(sink)
        assertEquals(10_000L, body.contentLength())
        assertArrayEquals(bytes.copyOfRange(5_000, 15_000), sink.readByteArray())
        // Progress is given per write, not as a running sum: 8192 bytes, then 10000 − 8192 = 1808.
        assertEquals(listOf(8_192L, 1_808L), progress)
    }

    @Test
    fun lastChunkStopsAtEndOfFile() {
        val (file, bytes) = file(3_000)
        val sink = Buffer()
        // Starting at 2048 in a 3000-byte file leaves only 952 bytes, so the requested 2048 is cut
        // short.
        ChunkedFileRequestBody(file, 2_048, 2_048, "application/octet-stream".toMediaType()) { _, _ -> }.writeTo(sink)
        assertArrayEquals(bytes.copyOfRange(2_048, 3_000), sink.readByteArray())
    }
}

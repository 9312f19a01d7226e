/*
 * Sends one slice of a file as an OkHttp request body. writeTo skips to start and copies up to
 * chunkSize bytes through an 8 KB buffer.
 */
package app.upload2

import java.io.File
import java.io.FileInputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

class ChunkedFileRequestBody(
    private val file: File,
    private val start: Long,
    private val chunkSize: Long,
    private val contentType: MediaType,
    private val progressListener: (Long, Long) -> Unit
) : RequestBody() {

    override fun contentLength(): Long = chunkSize

    override fun contentType(): MediaType? = contentType

    override fun writeTo(sink: BufferedSink) {
        FileInputStream(file).use { input ->
            var remaining = chunkSize
            input.skip(start)
            val buffer = ByteArray(8192)
            while (remaining > 0) {
                val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                if (read == -1) break
                sink.write(buffer, 0, read)
                remaining -= read
                // The listener gets this read's byte count, not a running total, plus chunkSize.
                // For example, a 20000-byte chunk reports 8192, 8192, then 3616.
                progressListener(read.toLong(), chunkSize)
            }
        }
    }

    companion object
}

/*
 * Copies a Reader into a Writer in buffer-sized chunks and returns the number of chars copied, and
 * readText collects a whole stream into a String.
 */
package app.io.text

import java.io.Reader
import java.io.StringWriter
import java.io.Writer

object StreamTextReader {
    fun Reader.copyTo(out: Writer, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
        val buffer = CharArray(bufferSize)
        var count = 0L
        var n = 0
        // read returns -1 at the end of the stream.
        while (this.read(buffer).also { n = it } >= 0) {
            out.write(buffer, 0, n)
            count += n
        }
        return count
    }

    fun Reader.readText(): String {
        val buffer = StringWriter()
        copyTo(buffer)
        return buffer.toString()
    }
}

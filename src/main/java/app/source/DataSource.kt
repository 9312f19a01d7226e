package app.source

import java.io.IOException
import java.io.InputStream

/** Bytes that can be read from the start any number of times (see FileSource). */
interface DataSource {
    /** Opens a new stream; the caller closes it. */
    @Throws(IOException::class)
    fun openInputStream(): InputStream

    /** Length in bytes. */
    fun size(): Long
}

/*
 * Wraps a file as a data source that opens a new FileInputStream on each call; equality and
 * hashing depend on the File alone.
 */
package app.source

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Reads from a raw file.
 *
 */
class FileSource private constructor(val file: File) : DataSource {

    companion object {
        @JvmStatic
        fun fromFile(file: File): FileSource = FileSource(file)

        @JvmStatic
        fun fromFileOrNull(file: File?): FileSource? = file?.let(::FileSource)
    }

    @Throws(FileNotFoundException::class)
    override fun openInputStream(): InputStream = FileInputStream(file)

    override fun equals(other: Any?): Boolean {
        if (other == null) return false

        if (other is FileSource) {
            return this.file == other.file
        }
        return false
    }

    override fun hashCode(): Int = file.hashCode()

    /**
     * java.io.File reports 0 for a missing file instead of throwing.
     */
    override fun size(): Long = file.length()
}

// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; a resource reading a local file, and file-system errors.
package org.readium.r2.shared.util.file

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.ThrowableError
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.data.ReadError
import org.readium.r2.shared.util.resource.Resource
import org.readium.r2.shared.util.toUrl

/** Why a file could not be read. */
public sealed class FileSystemError(override val message: String, override val cause: Error? = null) : Error {
    public class FileNotFound(cause: Error? = null) : FileSystemError("File not found.", cause) {
        public constructor(exception: Throwable) : this(ThrowableError(exception))
        public constructor(path: String) : this(org.readium.r2.shared.util.DebugError("File not found: $path"))
    }
    public class Forbidden(cause: Error? = null) : FileSystemError("You are not allowed to access this file.", cause) {
        public constructor(exception: Throwable) : this(ThrowableError(exception))
    }
    public class IO(cause: Error? = null) : FileSystemError("An unexpected I/O error occurred.", cause) {
        public constructor(exception: Throwable) : this(ThrowableError(exception))
    }
}

/** Reads [file] from disk, by range. */
public class FileResource(public val file: File) : Resource {

    override val sourceUrl: AbsoluteUrl = file.toUrl()

    private fun <T> attempt(block: () -> T): Try<T, ReadError> = try {
        Try.success(block())
    } catch (e: FileNotFoundException) {
        Try.failure(ReadError.Access(FileSystemError.FileNotFound(e)))
    } catch (e: SecurityException) {
        Try.failure(ReadError.Access(FileSystemError.Forbidden(e)))
    } catch (e: IOException) {
        Try.failure(ReadError.Access(FileSystemError.IO(e)))
    } catch (e: OutOfMemoryError) {
        Try.failure(ReadError.OutOfMemory(e))
    }

    override suspend fun length(): Try<Long, ReadError> = attempt {
        if (!file.isFile) throw FileNotFoundException(file.path)
        file.length()
    }

    /**
     * This stub reads on whatever dispatcher the caller uses, whereas the library's FileResource
     * switches to the I/O dispatcher before touching the disk.
     */
    override suspend fun read(range: LongRange?): Try<ByteArray, ReadError> = attempt {
        if (range == null) return@attempt file.readBytes()
        RandomAccessFile(file, "r").use { raf ->
            val start = range.first.coerceIn(0, raf.length())
            val end = (range.last + 1).coerceIn(start, raf.length())
            ByteArray((end - start).toInt()).also { raf.seek(start); raf.readFully(it) }
        }
    }

    override fun close() {}
    override fun toString(): String = "FileResource($file)"
}

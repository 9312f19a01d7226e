// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; a readable blob of bytes (a file, a ZIP entry...).
package org.readium.r2.shared.util.resource

import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.Closeable
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.data.ReadError

/** Bytes that can be read, whole or by range. */
public interface Resource : Closeable {
    /** Where the bytes come from, when it is a URL (e.g. file:). */
    public val sourceUrl: AbsoluteUrl?

    public suspend fun length(): Try<Long, ReadError>

    /** Reads [range] (inclusive byte indexes), or everything when null. */
    public suspend fun read(range: LongRange? = null): Try<ByteArray, ReadError>
}

/** A resource held in memory. */
public class InMemoryResource(
    private val bytes: ByteArray,
    override val sourceUrl: AbsoluteUrl? = null,
) : Resource {
    override suspend fun length(): Try<Long, ReadError> = Try.success(bytes.size.toLong())
    override suspend fun read(range: LongRange?): Try<ByteArray, ReadError> = Try.success(bytes.sliceRange(range))
    override fun close() {}
}

internal fun ByteArray.sliceRange(range: LongRange?): ByteArray {
    range ?: return this
    val start = range.first.coerceIn(0, size.toLong()).toInt()
    val end = (range.last + 1).coerceIn(start.toLong(), size.toLong()).toInt()
    return copyOfRange(start, end)
}

/** Reads the whole resource as text (UTF-8 unless [charset] given). */
public suspend fun Resource.readAsString(charset: java.nio.charset.Charset = Charsets.UTF_8): Try<String, ReadError> =
    when (val r = read()) {
        is Try.Success -> Try.success(String(r.value, charset))
        is Try.Failure -> Try.failure(r.value)
    }

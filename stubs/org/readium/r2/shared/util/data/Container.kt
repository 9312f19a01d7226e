// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; a set of entries (resources) addressed by URL, and read errors.
package org.readium.r2.shared.util.data

import org.readium.r2.shared.util.Closeable
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.ThrowableError
import org.readium.r2.shared.util.Url

/** Entries addressed by URL. */
public interface Container<out E : Closeable> : Closeable {
    public val entries: Set<Url>
    public operator fun get(url: Url): E?
}

/** A container without entries. */
public class EmptyContainer<E : Closeable> : Container<E> {
    override val entries: Set<Url> get() = emptySet()
    override fun get(url: Url): E? = null
    override fun close() {}
}

/** Why reading data failed. */
public sealed class ReadError(override val message: String, override val cause: Error? = null) : Error {

    /** The source could not be accessed (file missing, I/O failure, network...). */
    public class Access(override val cause: Error) : ReadError("An error occurred while attempting to read the data.", cause)

    /** The data was read but could not be decoded. */
    public class Decoding(cause: Error? = null) : ReadError("An error occurred while attempting to decode the content.", cause) {
        public constructor(message: String) : this(org.readium.r2.shared.util.DebugError(message))
        public constructor(exception: Exception) : this(ThrowableError(exception))
    }

    /** Not enough memory to read the data. */
    public class OutOfMemory(override val cause: ThrowableError<OutOfMemoryError>) :
        ReadError("The resource is too large to be read on this device.", cause) {
        public constructor(error: OutOfMemoryError) : this(ThrowableError(error))
    }

    /** The operation is not supported by this source. */
    public class UnsupportedOperation(cause: Error? = null) : ReadError("Could not proceed because an operation was not supported.", cause)
}

// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; errors reading a content:// URI through the ContentResolver.
package org.readium.r2.shared.util.content

import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.ThrowableError

public sealed class ContentResolverError(override val message: String, override val cause: Error? = null) : Error {
    /** The content could not be found. */
    public class FileNotFound(cause: Error? = null) : ContentResolverError("File not found.", cause) {
        public constructor(exception: Exception) : this(ThrowableError(exception))
    }
    /** The content provider gave nothing (openInputStream returned null). */
    public class NotAvailable(cause: Error? = null) : ContentResolverError("Content is not available.", cause) {
        public constructor(exception: Exception) : this(ThrowableError(exception))
    }
    /** Reading failed. */
    public class IO(cause: Error) : ContentResolverError("An IO error occurred.", cause) {
        public constructor(exception: Exception) : this(ThrowableError(exception))
    }
}

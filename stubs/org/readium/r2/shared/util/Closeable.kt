// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; a resource released with close().
package org.readium.r2.shared.util

public interface Closeable {
    public fun close()
}

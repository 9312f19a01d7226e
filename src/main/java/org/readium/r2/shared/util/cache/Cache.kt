package org.readium.r2.shared.util.cache

import org.readium.r2.shared.util.MemoryObserver
import org.readium.r2.shared.util.Closeable

/**
 * A [Cache] is a [MemoryObserver] giving editing access through a [CacheEditor].
 */
public interface Cache<V> : Closeable, MemoryObserver {

    /**
     * Provides editing access to the cached data.
     *
     */
    public suspend fun <T> edit(
        block: suspend (CacheEditor<V>) -> T
    ): T

}

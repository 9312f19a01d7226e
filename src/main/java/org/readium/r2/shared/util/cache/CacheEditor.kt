package org.readium.r2.shared.util.cache

public interface CacheEditor<V> {

    public suspend fun get(key: String): V?

    public suspend fun put(key: String, value: V)

    public suspend fun clear()

}

/**
 * Returns the value stored under [key], or computes it with [default] and stores it when the
 * computation succeeds; failures are returned and nothing is stored.
 */
public suspend fun <V, F> CacheEditor<V>.getOrPut(
    key: String,
    default: suspend () -> org.readium.r2.shared.util.Try<V, F>,
): org.readium.r2.shared.util.Try<V, F> {
    get(key)?.let { return org.readium.r2.shared.util.Try.success(it) }
    return default().onSuccess { put(key, it) }
}

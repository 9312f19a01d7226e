package org.readium.r2.shared.util.cache

public interface CacheEditor<V> {

    public suspend fun get(key: String): V?

    public suspend fun put(key: String, value: V)

    public suspend fun clear()

}

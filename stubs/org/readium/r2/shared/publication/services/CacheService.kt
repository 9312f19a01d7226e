// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; a publication service handing out caches (the project's org.readium.r2.shared.util.cache.Cache) by value type and namespace.
package org.readium.r2.shared.publication.services

import kotlin.reflect.KClass
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.PublicationServicesHolder
import org.readium.r2.shared.util.cache.Cache

/** Gives the cache of values of [valueType] kept under [namespace], or null when it keeps none. */
public interface CacheService : Publication.Service {
    public suspend fun <T : Any> cacheOf(valueType: KClass<T>, namespace: String): Cache<T>?
}

/** The holder's [CacheService], or null. */
public fun PublicationServicesHolder.getCacheService(): CacheService? = findService(CacheService::class)

/*
 * Returns the cached region when checkBaseUrl accepts its base URL, and the given default region
 * otherwise.
 */
package com.solviria.app.data.manager

import com.solviria.app.data.model.domain.Region

private class ResolveCacheOrDefaultRegionResult(
private val cache: Region,
private val default: Region
):suspend () -> Region{
    override suspend fun invoke(): Region {
        return if (DomainManager.checkBaseUrl(cache.base)) {
            //缓存可达，使用缓存
            cache

        } else {
            //缓存不可达，使用默认
            default
        }
    }
}

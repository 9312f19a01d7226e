/*
 * Declares reading, saving and clearing a single cached entitlements record.
 */
package com.solviria.app.data.datasource.local.entitlements

import com.solviria.app.data.model.pref.EntitlementsCachePref

interface EntitlementsDataSource {
    suspend fun getEntitlementsCache(): EntitlementsCachePref?
    suspend fun saveEntitlementsCache(data: EntitlementsCachePref)
    suspend fun clearEntitlementsCache()
}

/*
 * Keeps the entitlements cache as one JSON string in the user preferences. Saving serializes the
 * record with Moshi and stores it, and clearing stores an empty string. Reading treats an empty
 * string as no cache and parses anything else back into the record. Any parse or serialization
 * error is caught, so a bad value comes back as null instead of throwing.
 */
package com.solviria.app.data.datasource.local.entitlements

import app.log.ReaderLogger
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.model.pref.EntitlementsCachePref
import com.solviria.app.data.preference.user.IUserPreference
import java.lang.reflect.ParameterizedType

class EntitlementsLocalDataSource(
    private val userPreference: IUserPreference,
) : EntitlementsDataSource {

    companion object {
        private const val TAG = "EntitlementsLocalDS"
    }

    override suspend fun getEntitlementsCache(): EntitlementsCachePref? {
        val json = userPreference.getEntitlementsJson()
        ReaderLogger.info(TAG, "getEntitlementsCache: json=$json")
        // An empty string, left by clearEntitlementsCache or by a failed save, means there is no
        // cache.
        if (json.isEmpty()) return null
        return try {
            // The anonymous TypeToken subclass keeps its generic argument, and reading it back
            // gives the reflective Type that Moshi needs to pick an adapter.
            MoshiProvider.getMoshi()
                .adapter<EntitlementsCachePref>(
                    (object : MoshiProvider.TypeToken<EntitlementsCachePref>() {}.javaClass
                        .genericSuperclass as ParameterizedType).actualTypeArguments.first()
                )
                .fromJson(json)
        } catch (e: Exception) {
            // Malformed or incompatible JSON makes the read return null, the same result as an
            // empty cache.
            e.printStackTrace()
            null
        }
    }

    override suspend fun saveEntitlementsCache(data: EntitlementsCachePref) {
        val json = try {
            MoshiProvider.getMoshi()
                .adapter<EntitlementsCachePref>(
                    (object : MoshiProvider.TypeToken<EntitlementsCachePref>() {}.javaClass
                        .genericSuperclass as ParameterizedType).actualTypeArguments.first()
                )
                .indent("")
                .toJson(data)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
        ReaderLogger.info(TAG, "saveEntitlementsCache: json=$json")
        userPreference.saveEntitlementsJson(json)
    }

    override suspend fun clearEntitlementsCache() {
        ReaderLogger.info(TAG, "clearEntitlementsCache")
        // Writing an empty string, not removing the key, is what makes getEntitlementsCache return
        // null.
        userPreference.saveEntitlementsJson("")
    }
}

/*
 * Keeps the two upgrade JSON strings as string preferences in a DataStore named with an
 * environment prefix from envManager, so each environment gets its own store. Reads switch to
 * ioDispatcher and return an empty string when nothing is stored; writes call set without
 * switching dispatcher.
 */
package com.solviria.app.data.preference.upgrade

import com.dylanc.datastore.DataStoreOwner
import com.dylanc.datastore.IDataStoreOwner
import com.solviria.app.env.EnvConfig
import app.env.EnvConfigSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpgradePreference(
    private val envManager: EnvConfigSource<EnvConfig>,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : IUpgradePreference, IDataStoreOwner by DataStoreOwner(
    name = envManager.getNameWithEnvPrefix("app_upgrade_pref")
) {

    private val appUpgradeCheckRecordPref by stringPreference()

    private val appUpgradeInfoPref by stringPreference()

    override suspend fun saveAppUpgradeCheckRecordJson(json: String) {
        appUpgradeCheckRecordPref.set(json)
    }

    override suspend fun getAppUpgradeCheckRecordJson(): String {
        return withContext(ioDispatcher) {
            // An empty string stands for no saved record, so callers should check for it before
            // parsing JSON.
            appUpgradeCheckRecordPref.get() ?: ""
        }
    }

    override suspend fun saveAppUpgradeInfoJson(json: String) {
        appUpgradeInfoPref.set(json)
    }

    override suspend fun getAppUpgradeInfoJson(): String {
        return withContext(ioDispatcher) {
            appUpgradeInfoPref.get() ?: ""
        }
    }
}

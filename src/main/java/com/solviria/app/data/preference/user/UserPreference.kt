/*
 * Keeps login info, user info, guest login and user info, and entitlements as raw JSON strings in
 * a DataStore, one string preference for each. Reads switch to ioDispatcher and return an empty
 * string when nothing is stored. Writes call set directly in the caller's context and do not
 * switch dispatcher.
 */
package com.solviria.app.data.preference.user

import com.dylanc.datastore.DataStorePreference
import com.dylanc.datastore.IDataStoreOwner
import com.dylanc.datastore.DataStoreOwner
import com.solviria.app.env.EnvConfig
import app.env.EnvConfigSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The DataStore name comes from envManager.getNameWithEnvPrefix applied to "user_data_pref".
 */
class UserPreference constructor(
    private val envManager: EnvConfigSource<EnvConfig>,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : IUserPreference,
    IDataStoreOwner by DataStoreOwner(envManager.getNameWithEnvPrefix("user_data_pref")) {

    private val loginInfoPref: DataStorePreference<String> by stringPreference()
    private val userInfoPref: DataStorePreference<String> by stringPreference()
    /**
     * Guest values have their own preferences, so they are stored apart from the signed-in ones
     * and both can be held at once.
     */
    private val guestLoginInfoPref: DataStorePreference<String> by stringPreference()
    private val guestUserInfoPref: DataStorePreference<String> by stringPreference()
    private val entitlementsPref: DataStorePreference<String> by stringPreference()

    override suspend fun getEntitlementsJson(): String = withContext(ioDispatcher) {
        // A missing value becomes "", so callers cannot tell a value that was never saved from one
        // saved as an empty string.
        entitlementsPref.get() ?: ""
    }

    override suspend fun getGuestLoginInfoJson(): String = withContext(ioDispatcher) {
        guestLoginInfoPref.get() ?: ""
    }

    override suspend fun getGuestUserInfoJson(): String = withContext(ioDispatcher) {
        guestUserInfoPref.get() ?: ""
    }

    override suspend fun getLoginInfoJson(): String = withContext(ioDispatcher) {
        loginInfoPref.get() ?: ""
    }

    override suspend fun getUserInfoJson(): String = withContext(ioDispatcher) {
        userInfoPref.get() ?: ""
    }

    /**
     * Whatever string is passed is stored unchanged and replaces the previous value.
     */
    override suspend fun saveEntitlementsJson(json: String) {
        entitlementsPref.set(json)
    }

    override suspend fun saveGuestLoginInfoJson(json: String) {
        guestLoginInfoPref.set(json)
    }

    override suspend fun saveGuestUserInfoJson(json: String) {
        guestUserInfoPref.set(json)
    }

    override suspend fun saveLoginInfoJson(json: String) {
        loginInfoPref.set(json)
    }

    override suspend fun saveUserInfoJson(json: String) {
        userInfoPref.set(json)
    }
}

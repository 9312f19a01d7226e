/*
 * Keeps login, guest-login, guest-user and user records as JSON strings in IUserPreference,
 * converting them with Moshi adapters built from a captured generic type. Each getter reads the
 * raw string and treats an empty string as no record. On a parse error it prints the stack trace
 * and falls back to a default LoginInfoPref or to null. Each saver serialises and writes the whole
 * record, so token updates first read the current record, copy it with the new fields and write it
 * back. Clearing writes an empty string, which the matching getter then reports as absent.
 */
package com.solviria.app.data.datasource.local.user

import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.model.pref.GuestUserInfoPref
import com.solviria.app.data.model.pref.LoginInfoPref
import com.solviria.app.data.model.pref.UserInfoPref
import com.solviria.app.data.preference.user.IUserPreference
import app.log.ReaderLogger
import java.lang.reflect.ParameterizedType

/**
 * Holds no state of its own; every call reads or writes userPreference afresh, so results reflect
 * whatever was last stored.
 */
class UserLocalDataSource(
    private val userPreference: IUserPreference,
) : LocalUserDataSource {

    companion object {
        private const val TAG = "UserLocalDataSource"
    }

    /**
     * Never returns null: an empty slot, a parse exception or a null parse result all become a
     * fresh LoginInfoPref, so callers can call copy on the result directly.
     */
    override suspend fun getGuestLoginInfo(): LoginInfoPref {
        val json = userPreference.getGuestLoginInfoJson()
        // The stored json holds tokens, so only the call is logged
        ReaderLogger.info(TAG, "getGuestLoginInfo")

        return if (json.isEmpty()) {
            LoginInfoPref()
        } else {
            try {
                // The anonymous TypeToken subclass records its type argument in its generic
                // superclass, so actualTypeArguments.first() yields the LoginInfoPref type that
                // the adapter is built for.
                val type = (object : MoshiProvider.TypeToken<LoginInfoPref>() {}.javaClass.genericSuperclass as ParameterizedType)
                    .actualTypeArguments.first()
                // fromJson can yield null, for example when the stored text is the JSON literal
                // null; the let below maps that, like a caught exception, to a default object.
                MoshiProvider.getMoshi().adapter<LoginInfoPref?>(type).fromJson(json)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }.let {
                it ?: LoginInfoPref()
            }
        }
    }

    /**
     * Writes to the guest login slot, the same one getGuestLoginInfo reads. If serialisation
     * throws, json stays empty and the empty string is stored, which later reads treat as no
     * record.
     */
    override suspend fun updateLoginInfo(loginPreference: LoginInfoPref) {
        var json = ""
        try {
            val type = (object : MoshiProvider.TypeToken<LoginInfoPref>() {}.javaClass.genericSuperclass as ParameterizedType)
                .actualTypeArguments.first()
            json = MoshiProvider.getMoshi().adapter<LoginInfoPref>(type).indent("").toJson(loginPreference)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        ReaderLogger.info(TAG, "saveLoginInfo")
        userPreference.saveGuestLoginInfoJson(json)
    }

    /**
     * Read-modify-write: fields other than userToken and userTokenExpireMillis, such as
     * refreshToken, keep the values read from storage.
     */
    override suspend fun saveGuestToken(token: String, tokenExpire: Long) {
        val loginInfoPref = getGuestLoginInfo()
        val newLoginInfoPref = loginInfoPref.copy(
            userToken = token,
            userTokenExpireMillis = tokenExpire
        )
        ReaderLogger.info(TAG, "saveGuestRefreshToken")
        updateLoginInfo(newLoginInfoPref)
    }

    /**
     * An empty guestRefreshToken makes takeIf yield null, so the method returns without writing;
     * the stored record is still read first.
     */
    override suspend fun saveGuestRefreshToken(guestRefreshToken: String) {
        val loginInfoPref = getGuestLoginInfo()
            .takeIf {
                guestRefreshToken.isNotEmpty()
            } ?: return

        val newLoginInfoPref = loginInfoPref.copy(refreshToken = guestRefreshToken)

        ReaderLogger.info(TAG, "saveGuestRefreshToken")

        return updateLoginInfo(newLoginInfoPref)
    }


    /**
     * Same parsing and fallbacks as getGuestLoginInfo, but against the login slot.
     */
    override suspend fun getLoginInfo(): LoginInfoPref {
        val json = userPreference.getLoginInfoJson()
        ReaderLogger.info(TAG, "getLoginInfo")

        return if (json.isEmpty()) {
            LoginInfoPref()
        } else {
            try {
                val type = (object : MoshiProvider.TypeToken<LoginInfoPref>() {}.javaClass.genericSuperclass as ParameterizedType)
                    .actualTypeArguments.first()
                MoshiProvider.getMoshi().adapter<LoginInfoPref?>(type).fromJson(json)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }.let {
                it ?: LoginInfoPref()
            }
        }
    }

    /**
     * A serialisation failure leaves json empty, so the slot is cleared rather than left holding
     * the old record.
     */
    override suspend fun saveLoginInfo(data: LoginInfoPref) {
        var json = ""
        try {
            val type = (object : MoshiProvider.TypeToken<LoginInfoPref>() {}.javaClass.genericSuperclass as ParameterizedType)
                .actualTypeArguments.first()
            json = MoshiProvider.getMoshi().adapter<LoginInfoPref>(type).indent("").toJson(data)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        ReaderLogger.info(TAG, "saveLoginInfo")
        userPreference.saveLoginInfoJson(json)
    }

    /**
     * getLoginInfo checks for exactly this empty string, so afterwards it returns a default
     * LoginInfoPref.
     */
    override suspend fun clearLoginInfo() {
        ReaderLogger.info(TAG, "clearLoginInfo")
        userPreference.saveLoginInfoJson("")
    }

    /**
     * Copies the stored login record, so its other fields survive and only the token and its
     * expiry change.
     */
    override suspend fun saveUserToken(token: String, tokenExpire: Long) {
        val loginInfoPref = getLoginInfo()
        val newLoginInfoPref = loginInfoPref.copy(
            userToken = token,
            userTokenExpireMillis = tokenExpire
        )
        ReaderLogger.info(TAG, "saveUserToken")
        saveLoginInfo(newLoginInfoPref)
    }

    /**
     * Unlike the login getters, returns null both for an empty slot and for a parse failure, so
     * callers must handle absence.
     */
    override suspend fun getGuestUserInfo(): GuestUserInfoPref? {
        val json = userPreference.getGuestUserInfoJson()
        ReaderLogger.info(TAG, "getGuestUserInfo : json=$json")

        return if (json.isEmpty()) {
            null
        } else {
            try {
                val type = (object : MoshiProvider.TypeToken<GuestUserInfoPref>() {}.javaClass.genericSuperclass as ParameterizedType)
                    .actualTypeArguments.first()
                MoshiProvider.getMoshi().adapter<GuestUserInfoPref?>(type).fromJson(json)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }

        }
    }

    override suspend fun saveGuestUserInfo(userInfoPreference: GuestUserInfoPref) {
        var json = ""
        try {
            val type = (object : MoshiProvider.TypeToken<GuestUserInfoPref>() {}.javaClass.genericSuperclass as ParameterizedType)
                .actualTypeArguments.first()
            json = MoshiProvider.getMoshi().adapter<GuestUserInfoPref>(type).indent("").toJson(userInfoPreference)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        ReaderLogger.info(TAG, "saveGuestUserInfo : json=$json")
        userPreference.saveGuestUserInfoJson(json)
    }

    /**
     * Only the user slot is emptied; the login and guest slots are untouched. getUserInfo then
     * returns null.
     */
    override suspend fun clearUserInfo() {
        ReaderLogger.info(TAG, "clearUserInfo")
        userPreference.saveUserInfoJson("")
    }

    override suspend fun getUserInfo(): UserInfoPref? {
        val json = userPreference.getUserInfoJson()
        ReaderLogger.info(TAG, "getUserInfo : json=$json")

        return if (json.isEmpty()) {
            null
        } else {
            try {
                val type = (object : MoshiProvider.TypeToken<UserInfoPref>() {}.javaClass.genericSuperclass as ParameterizedType)
                    .actualTypeArguments.first()
                MoshiProvider.getMoshi().adapter<UserInfoPref?>(type).fromJson(json)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }

        }
    }

    /**
     * As with the other savers, an exception during toJson stores an empty string, which
     * getUserInfo reads back as null.
     */
    override suspend fun saveUserInfo(data: UserInfoPref) {

        var json = ""
        try {
            val type = (object : MoshiProvider.TypeToken<UserInfoPref>() {}.javaClass.genericSuperclass as ParameterizedType)
                .actualTypeArguments.first()
            json = MoshiProvider.getMoshi().adapter<UserInfoPref>(type).indent("").toJson(data)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        ReaderLogger.info(TAG, "saveUserInfo : json=$json")

        userPreference.saveUserInfoJson(json)
    }

    /**
     * Writes the same token and expiry to both records, guest first and then user. Each step reads
     * and copies its own record, so the other fields in either record are kept.
     */
    override suspend fun saveGuestAndUserToken(token: String, tokenExpire: Long) {
        ReaderLogger.info(TAG, "saveGuestAndUserToken")
        saveGuestToken(token, tokenExpire)
        saveUserToken(token, tokenExpire)
    }


}

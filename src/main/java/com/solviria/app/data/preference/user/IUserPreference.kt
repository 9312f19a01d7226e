/*
 * Declares suspending save and load of JSON strings for user info, login info, their guest
 * counterparts and entitlements, with one getter and one setter each.
 */
package com.solviria.app.data.preference.user

interface IUserPreference {
    suspend fun saveUserInfoJson(json: String)

    suspend fun getUserInfoJson(): String

    suspend fun saveLoginInfoJson(json: String)

    suspend fun getLoginInfoJson(): String

    suspend fun getGuestLoginInfoJson(): String

    suspend fun saveGuestLoginInfoJson(json: String)

    suspend fun getGuestUserInfoJson(): String

    suspend fun saveGuestUserInfoJson(json: String)

    suspend fun saveEntitlementsJson(json: String)

    suspend fun getEntitlementsJson(): String
}

/*
 * Declares suspend operations for locally storing, reading and clearing login tokens, user info
 * and guest info, with separate calls for guest and non-guest data.
 */
package com.solviria.app.data.datasource.local.user

import com.solviria.app.data.model.pref.GuestUserInfoPref
import com.solviria.app.data.model.pref.LoginInfoPref
import com.solviria.app.data.model.pref.UserInfoPref

interface LocalUserDataSource {
    suspend fun getLoginInfo(): LoginInfoPref
    suspend fun saveUserToken(token: String, tokenExpire: Long)
    suspend fun saveGuestAndUserToken(token: String, tokenExpire: Long)
    /**
     * Returns a nullable value, unlike getLoginInfo, so callers must handle the case where no user
     * info is available.
     */
    suspend fun getUserInfo(): UserInfoPref?
    suspend fun saveUserInfo(data: UserInfoPref)
    suspend fun updateLoginInfo(loginPreference: LoginInfoPref)
    suspend fun saveLoginInfo(data: LoginInfoPref)
    suspend fun clearLoginInfo()
    suspend fun saveGuestToken(token: String, tokenExpire: Long)
    suspend fun saveGuestRefreshToken(guestRefreshToken: String)
    suspend fun getGuestLoginInfo(): LoginInfoPref
    suspend fun saveGuestUserInfo(userInfoPreference: GuestUserInfoPref)
    suspend fun getGuestUserInfo(): GuestUserInfoPref?
    suspend fun clearUserInfo()
}

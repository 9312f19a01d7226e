/*
 * Converts login results between server responses, the LoginInfo domain model and the stored
 * LoginInfoPref. Server data goes DTO to LoginInfo, is saved through toLoginInfoPref and is read
 * back with LoginInfoPref.toLoginInfo. The pref keeps only six fields, so guestRefreshToken and
 * newUser do not survive a save-and-load round trip.
 */
package com.solviria.app.data.model.mapper

import com.solviria.app.data.model.domain.LoginInfo
import com.solviria.app.data.model.dto.response.GuestLoginInfoDTO
import com.solviria.app.data.model.dto.response.LoginInfoDTO
import com.solviria.app.data.model.enums.LoginType
import com.solviria.app.data.model.pref.LoginInfoPref

/**
 * The login type is not in the DTO, so callers supply it; it defaults to NONE.
 */
fun LoginInfoDTO.toLoginInfo(
    loginType: LoginType = LoginType.NONE,
): LoginInfo {
    return LoginInfo(
        loginType,
        this.userId,
        this.userToken,
        this.userTokenExpire,
        this.refreshToken,
        this.guestRefreshToken,
        this.refreshTokenExpire,
        this.newUser
    )
}

fun LoginInfo.toLoginInfoPref(): LoginInfoPref {
    return LoginInfoPref(
        loginType.value,
        userId,
        userToken,
        userTokenExpireMillis,
        refreshToken,
        refreshTokenExpireMillis
    )
}

/**
 * The guest refresh token fills the fifth positional slot, the one LoginInfoDTO's refreshToken
 * fills, so toLoginInfoPref stores it as refreshToken. The refresh expiry is fixed at -1, and
 * newUser is always false.
 */
fun GuestLoginInfoDTO.toLoginInfo(): LoginInfo {
    return LoginInfo(
        LoginType.GUEST,
        this.guestId,
        this.guestToken,
        guestTokenExpire,
        guestRefreshToken,
        refreshTokenExpireMillis = -1,
        newUser = false
    )
}

/**
 * The stored int goes back through LoginType.fromValue; fields the pref lacks take LoginInfo's
 * defaults.
 */
fun LoginInfoPref.toLoginInfo(): LoginInfo {
    return LoginInfo(
        LoginType.fromValue(this.loginType),
        userId,userToken,userTokenExpireMillis,refreshToken,refreshTokenExpireMillis = refreshTokenExpireMillis)
}

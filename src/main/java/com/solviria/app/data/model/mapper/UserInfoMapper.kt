/*
 * Converts account data between network DTOs, domain models and preference records, for both guest
 * and signed-in users. Guest data is copied field by field in every direction. Full user info
 * keeps emailBindState as an EmailBindState in the domain model but as its raw value in the
 * preference record, so each direction converts it.
 */
package com.solviria.app.data.model.mapper

import com.solviria.app.data.model.domain.GuestUserInfo
import com.solviria.app.data.model.domain.UserInfo
import com.solviria.app.data.model.dto.response.GuestUserInfoDTO
import com.solviria.app.data.model.dto.response.UserInfoDTO
import com.solviria.app.data.model.enums.EmailBindState
import com.solviria.app.data.model.pref.GuestUserInfoPref
import com.solviria.app.data.model.pref.UserInfoPref

fun GuestUserInfoDTO.toGuestUserInfo(): GuestUserInfo {
    return GuestUserInfo(
        deviceId = deviceId,
        readerId = readerId,
        maxCloneVoice = maxCloneVoice,
    )
}

fun GuestUserInfo.toGuestUserInfoPref(): GuestUserInfoPref {
    return GuestUserInfoPref(
        deviceId = deviceId,
        readerId = readerId,
        maxCloneVoice = maxCloneVoice,
    )
}

/**
 * A null nickname, avatar or email becomes an empty string, and emailBindState is resolved through
 * EmailBindState.fromValueOrDefault. All other fields pass through unchanged.
 */
fun UserInfoDTO.toUserInfo(): UserInfo {
    return UserInfo(
        nickname = nickname ?: "",
        avatar = avatar ?: "",
        readerId = readerId,
        email = email ?: "",
        userType = userType,
        userTypeName = userTypeName,
        maxCloneVoice = maxCloneVoice,
        emailBindState = EmailBindState.fromValueOrDefault(emailBindState),
        useStatisticFunTime = useStatisticFunTime
    )
}

/**
 * Only emailBindState changes shape here: it is stored as its value, and toUserInfo below turns it
 * back into an EmailBindState.
 */
fun UserInfo.toUserInfoPref(): UserInfoPref {
    return UserInfoPref(
        nickname = nickname,
        avatar = avatar,
        readerId = readerId,
        email = email,
        userType = userType,
        userTypeName = userTypeName,
        maxCloneVoice = maxCloneVoice,
        emailBindState = emailBindState.value,
        useStatisticFunTime = useStatisticFunTime
    )
}

fun GuestUserInfoPref.toGuestUserInfo(): GuestUserInfo {
    return GuestUserInfo(
        deviceId = deviceId,
        readerId = readerId,
        maxCloneVoice = maxCloneVoice,
    )
}

/**
 * This reverses toUserInfoPref, parsing the stored emailBindState value again through
 * fromValueOrDefault.
 */
fun UserInfoPref.toUserInfo(): UserInfo {
    return UserInfo(
        nickname = nickname,
        avatar = avatar,
        readerId = readerId,
        email = email,
        userType = userType,
        userTypeName = userTypeName,
        maxCloneVoice = maxCloneVoice,
        emailBindState = EmailBindState.fromValueOrDefault(emailBindState),
        useStatisticFunTime = useStatisticFunTime
    )
}

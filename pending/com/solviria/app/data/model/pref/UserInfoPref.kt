package com.solviria.app.data.model.pref

import com.squareup.moshi.JsonClass

/**
 * The generated adapter requires the four non-null strings; the nullable fields may be absent or
 * null.
 */
@JsonClass(generateAdapter = true)
data class UserInfoPref(
    val nickname: String,
    val avatar: String,
    val readerId: String,
    val email: String,
    val userType: Int?,
    val userTypeName: String?,
    val maxCloneVoice: Int?,
    val emailBindState: String?,
    val useStatisticFunTime: Long? = null
)

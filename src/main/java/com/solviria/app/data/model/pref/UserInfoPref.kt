package com.solviria.app.data.model.pref

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

/**
 * The generated adapter requires the four non-null strings; the nullable fields may be absent or
 * null.
 *
 * 用户信息持久化数据模型
 */
@JsonClass(generateAdapter = true)
@Keep
data class UserInfoPref(
    val nickname: String,
    val avatar: String,
    val readerId: String,
    val email: String,
    val userType: Int?,
    val userTypeName: String?,
    val maxCloneVoice: Int?,         // 可克隆音色数
    val emailBindState: String?,
    val useStatisticFunTime: Long? = null
)

/*
 * Describes a user's profile; only readerId is non-null, so every other field may be absent.
 */
package com.solviria.app.data.model.dto.response

data class UserInfoDTO(
    val nickname: String?,
    val avatar: String?,
    val readerId: String,
    val email: String?,
    val userType: Int?,
    val userTypeName: String?,
    val maxCloneVoice: Int?,
    val emailBindState: String?,
    val useStatisticFunTime: Long?
)

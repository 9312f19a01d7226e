/*
 * Holds a user's profile and derives a display name and a clone-voice limit from it.
 */
package com.solviria.app.data.model.domain

import android.content.Context
import com.solviria.app.data.model.enums.EmailBindState
import com.solviria.app.resource.R

data class UserInfo(
    val nickname: String,
    val avatar: String,
    val readerId: String,
    val email: String,
    val userType: Int? = null,
    val userTypeName: String? = null,
    val maxCloneVoice: Int? = null,
    val emailBindState: EmailBindState = EmailBindState.UNKNOWN,
    val useStatisticFunTime: Long? = null
) {
    companion object {
        const val DEFAULT_MAX_CLONE_VOICE = 3
    }


    /**
     * Falls back to the localized default when nickname is empty or whitespace only.
     */
    fun getNicknameOrDefault(context: Context): String =
        nickname.ifBlank { context.getString(R.string.str_default_nickname) }


    /**
     * Only userType 100 counts; null or any other value gives false.
     */
    val isVVIP get() = userType == 100

    /**
     * VVIP gives Int.MAX_VALUE whatever maxCloneVoice is; otherwise a non-null maxCloneVoice wins
     * (5 gives 5), and null gives 3.
     */
    val realMaxCloneVoice
        get() = when {
            isVVIP -> Int.MAX_VALUE
            maxCloneVoice != null -> maxCloneVoice
            else -> DEFAULT_MAX_CLONE_VOICE
        }
}

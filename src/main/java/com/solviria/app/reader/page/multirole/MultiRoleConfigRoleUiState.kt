package com.solviria.app.reader.page.multirole

import androidx.annotation.DrawableRes
import com.solviria.app.reader.data.multirole.model.MultiRoleRoleItemType
import com.solviria.app.reader.data.multirole.model.MultiRoleVoiceType

/**
 * 配置页卡片展示数据。
 */
data class MultiRoleConfigRoleUiState(
    val id: String,
    val itemType: MultiRoleRoleItemType,
    val name: String,
    val desc: String?,
    @DrawableRes val genderIconRes: Int,
    val hasSelectedVoice: Boolean,
    val defaultVoiceName: String,
    val defaultVoiceAvatarUrl: String? = null,
    val selectedVoiceName: String? = null,
    val selectedVoiceAvatarUrl: String? = null,
    val classicLines: String? = null,
    val previewVoiceType: MultiRoleVoiceType? = null,
    val previewVoiceId: String? = null,
    val previewVoiceEngine: String? = null,
    val previewLanguage: String? = null
)

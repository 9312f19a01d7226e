package com.solviria.app.reader.data.multirole.model

/**
 * 单条语音分组下的可选资源项。
 */
data class MultiRoleRoleItem(
    val itemType: MultiRoleRoleItemType,
    val characterId: String,
    val name: String,
    val desc: String? = null,
    val gender: String? = null,
    val ageGroup: String? = null,
    val mentionCount: Int? = null,
    val classicLines: String? = null,
    val voiceType: MultiRoleVoiceType,
    val voiceId: String,
    val voiceEngine: String? = null,
    val voiceName: String? = null,
    val voiceAvatar: String? = null
)

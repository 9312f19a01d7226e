package com.solviria.app.reader.page.multirole

import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRoleVoiceType

/**
 * 多角色配置页中的单个“声音绑定”状态。
 */
data class MultiRoleDialogueConfigSelectedVoiceState(
    val voiceType: MultiRoleVoiceType?,
    val businessVoiceId: String,
    val playbackVoiceId: String? = null,
    val voiceName: String?,
    val voiceAvatarUrl: String?,
    val selectedVoiceItem: VoiceItem.BaseVoiceItem? = null
)

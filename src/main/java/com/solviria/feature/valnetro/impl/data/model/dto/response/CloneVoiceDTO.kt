package com.solviria.feature.valnetro.impl.data.model.dto.response

import androidx.annotation.Keep
import app.voice2.VoiceTag

/**
 * 克隆音色数据
 */
@Keep
data class CloneVoiceDTO(
    val voiceId: String,
    val ttsId: String?,
    val title: String?,
    val portrait: String?,
    val demoAudio: String?,
    val lang: String?,
    val status: Int?,
    val createdAt: Long?,
    val updatedAt: Long?,
    val voiceType: String = "CLONE",
    // 未提供时沿用 title / portrait
    val voiceName: String? = title,
    val voiceAvatar: String? = portrait,
    val sceneTags: List<VoiceTag> = emptyList(),
    val textureTags: List<VoiceTag> = emptyList()
)

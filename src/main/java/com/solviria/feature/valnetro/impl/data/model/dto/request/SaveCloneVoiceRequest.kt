package com.solviria.feature.valnetro.impl.data.model.dto.request

import androidx.annotation.Keep

/**
 * 保存克隆音色请求
 */
@Keep
data class SaveCloneVoiceRequest(
    val demoVoiceAudio: String,
    val voiceId: String,
    val title: String,
    val portrait: String
)

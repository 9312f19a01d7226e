package com.solviria.feature.valnetro.impl.data.model.dto.request

import androidx.annotation.Keep

/**
 * 修改克隆音色信息请求
 */
@Keep
data class EditCloneVoiceRequest(
    val voiceId: String,
    val title: String? = null,
    val portrait: String? = null
)

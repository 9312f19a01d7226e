package com.solviria.feature.valnetro.impl.data.model.dto.request

import androidx.annotation.Keep

/**
 * 删除音色请求
 */
@Keep
data class DeleteVoiceRequest(
    val voiceId: String
)

package com.solviria.app.reader.data.model.local

import com.solviria.app.reader.data.model.network.request.VoicePreferenceType

/**
 * 音色偏好引用。
 */
data class VoicePreferenceReference(
    val voiceId: String,
    val voiceType: VoicePreferenceType,
)

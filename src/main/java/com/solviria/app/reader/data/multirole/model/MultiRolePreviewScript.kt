package com.solviria.app.reader.data.multirole.model

/**
 * Script sample used in preview.
 */
data class MultiRolePreviewScript(
    val voiceType: MultiRoleVoiceType,
    val voiceId: String,
    val voiceEngine: String? = null,
    val text: String,
)

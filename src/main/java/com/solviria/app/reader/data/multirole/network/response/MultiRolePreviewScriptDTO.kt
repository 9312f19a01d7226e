/*
 * Pairs preview text with a voice type and voice id; voiceEngine defaults to null.
 */
package com.solviria.app.reader.data.multirole.network.response

data class MultiRolePreviewScriptDTO(
    val voiceType: String,
    val voiceId: String,
    val voiceEngine: String? = null,
    val text: String
)

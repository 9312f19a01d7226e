/*
 * One preferred voice entry: its ID, PUBLIC or CLONE type, and addedAt Long.
 */
package com.solviria.app.reader.data.model.network.request

data class VoicePreferenceItem(
    val voiceId: String,
    val voiceType: VoicePreferenceType,
    val addedAt: Long,
)

/*
 * Carries one voice's details from a network response; unlike RemoteVoice, most descriptive fields
 * are nullable with no defaults, while both tag lists default to empty.
 */
package com.solviria.app.reader.data.model.network.response

import app.voice2.VoiceTag

data class VoiceDetailDTO(
    val voiceId: String,
    val voiceType: String,
    val addedAt: Long? = null,
    val name: String,
    val avatar: String?,
    val demoFile: String?,
    val voiceEngine: String?,
    val lang: String?,
    val dialect: String?,
    val gender: String?,
    val isRecommend: Boolean?,
    val voiceStyle: String?,
    val defaultVolume: Float?,
    val sceneTags: List<VoiceTag> = emptyList(),
    val textureTags: List<VoiceTag> = emptyList()
)

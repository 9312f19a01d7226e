/*
 * Serializable record of a recent voice, identified by voice id and preference type, with its add
 * time.
 */
package com.solviria.app.reader.data.model.local

import com.solviria.app.reader.data.model.network.request.VoicePreferenceType
import kotlinx.serialization.Serializable

@Serializable
data class PendingRecentVoice(
    val voiceId: String,
    val voiceType: VoicePreferenceType,
    val addedAt: Long,
)

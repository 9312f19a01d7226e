package com.solviria.app.reader.data.model.local

import com.solviria.app.reader.data.model.network.request.VoicePreferenceType
import kotlinx.serialization.Serializable

/** A favourite or unfavourite of a voice made while offline or logged out, queued until it reaches the server. */
@Serializable
data class PendingFavoriteVoiceOperation(
    val voiceId: String,
    val voiceType: VoicePreferenceType,
    val isFavorite: Boolean,
    val updatedAt: Long,
)

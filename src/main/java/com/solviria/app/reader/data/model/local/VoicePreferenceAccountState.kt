/*
 * Holds an account's recent and favorite voice ids, their added-at times keyed by id, and queued
 * pending changes.
 */
package com.solviria.app.reader.data.model.local

import kotlinx.serialization.Serializable

/**
 * Every field defaults to empty, so keys absent from serialized data decode as empty.
 */
@Serializable
data class VoicePreferenceAccountState(
    val recentVoiceIds: List<String> = emptyList(),
    val favoriteVoiceIds: List<String> = emptyList(),
    val recentVoiceAddedAt: Map<String, Long> = emptyMap(),
    val favoriteVoiceAddedAt: Map<String, Long> = emptyMap(),
    val pendingRecentVoices: List<PendingRecentVoice> = emptyList(),
    val pendingFavoriteOperations: List<PendingFavoriteVoiceOperation> = emptyList(),
)

package com.solviria.app.reader.data.model.local

import kotlinx.serialization.Serializable

/**
 * Recent voices of the old single-list store (playback ids), still to be resolved into pending
 * recent voices of [ownerKey]; earlier ids get later timestamps counted down from [migrationTime].
 */
@Serializable
data class LegacyRecentVoiceMigration(
    val ownerKey: String,
    val playbackVoiceIds: List<String>,
    val migrationTime: Long,
)

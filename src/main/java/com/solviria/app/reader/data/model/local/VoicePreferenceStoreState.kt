/*
 * Serializable voice-preference store state: per-account entries keyed by string, plus an optional
 * guest owner key and migration records, all defaulting empty or null.
 */
package com.solviria.app.reader.data.model.local

import kotlinx.serialization.Serializable

@Serializable
data class VoicePreferenceStoreState(
    val accounts: Map<String, VoicePreferenceAccountState> = emptyMap(),
    val lastGuestOwnerKey: String? = null,
    val guestMigration: GuestVoicePreferenceMigration? = null,
    val legacyRecentMigration: LegacyRecentVoiceMigration? = null,
)

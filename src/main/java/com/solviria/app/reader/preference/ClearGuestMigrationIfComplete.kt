/*
 * Clears the pending guest migration marker in the JSON voice preference store once its source
 * account has no queued recent voices or favorite operations and no legacy recent migration still
 * targets that owner.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import com.solviria.app.reader.data.model.local.VoicePreferenceStoreState
import kotlinx.serialization.json.Json

internal suspend fun MutablePreferences.clearGuestMigrationIfComplete() {
    val state = ReaderPreference.decodeVoicePreferenceStore(this[voicePreferenceStoreV2])
    val pending = state.guestMigration ?: return
    val account = state.accounts[pending.sourceOwnerKey]
    val hasPendingRecentVoices = account?.pendingRecentVoices?.isNotEmpty() == true
    val hasPendingFavorites = account?.pendingFavoriteOperations?.isNotEmpty() == true
    if (hasPendingRecentVoices || hasPendingFavorites) return
    if (state.legacyRecentMigration?.ownerKey == pending.sourceOwnerKey) return
    // Re-encodes the whole store with only the guest migration marker set to null.
    this[voicePreferenceStoreV2] = Json.encodeToString(VoicePreferenceStoreState.serializer(), state.copy(guestMigration = null))
}

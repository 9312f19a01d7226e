package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.Preferences
import com.solviria.app.reader.data.model.local.VoicePreferenceOwner

/**
 * Favorite voice IDs for the given owner, read from the stored voice
 * preferences. Returns `emptyList()` when there is no owner or no stored
 * state for it.
 */
internal class FavoriteVoiceIdListTransform {
    /**
     * Returns an empty list when owner is null or the store has no entry for owner's key.
     */
    suspend operator fun invoke(owner: VoicePreferenceOwner?, prefs: Preferences): List<String> {
        val state = owner?.let {
            // The whole V2 store is parsed on every call, even though only one account entry is
            // used.
            ReaderPreference.decodeVoicePreferenceStore(prefs[voicePreferenceStoreV2]).accounts[it.key]
        }
        return owner?.let {
            state?.let { accountState ->
                sortByAddedAt(accountState.favoriteVoiceIds, accountState.favoriteVoiceAddedAt)
            }
        }.orEmpty()
    }
}

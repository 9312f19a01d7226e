/*
 * Returns the active owner's recent voice IDs, taken from the decoded voice store and ordered by
 * sortByAddedAt.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.Preferences
import com.solviria.app.reader.data.model.local.VoicePreferenceOwner

internal suspend fun readVoiceIdList(
    owner: VoicePreferenceOwner?,
    preferences: Preferences
): List<String> {
    val accountState = owner?.let { activeOwner ->
        val store = ReaderPreference.decodeVoicePreferenceStore(preferences[voicePreferenceStoreV2])
        store.accounts[activeOwner.key]
    }
    // A null owner, or an owner with no account entry, yields an empty list.
    return accountState?.let { state ->
        sortByAddedAt(
            ids = state.recentVoiceIds,
            addedAt = state.recentVoiceAddedAt
        )
    }.orEmpty()
}

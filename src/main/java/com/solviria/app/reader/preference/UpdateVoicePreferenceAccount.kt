/*
 * Read-modify-write of a single owner's voice preference account. The stored JSON is decoded, the
 * transform is applied to that owner through withUpdatedAccount, and the result is re-encoded
 * under the same key.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import com.solviria.app.reader.data.model.local.VoicePreferenceAccountState
import com.solviria.app.reader.data.model.local.VoicePreferenceStoreState
import com.solviria.app.reader.data.model.local.withUpdatedAccount
import kotlinx.serialization.json.Json

internal fun updateVoicePreferenceAccount(
    preferences: MutablePreferences,
    ownerKey: String,
    transform: (VoicePreferenceAccountState) -> VoicePreferenceAccountState
) {
    val store = ReaderPreference.decodeVoicePreferenceStore(preferences[voicePreferenceStoreV2])
    val nextStore = store.withUpdatedAccount(ownerKey, transform)
    // Every other owner's account and the store-level fields are written back exactly as decoded.
    preferences[voicePreferenceStoreV2] = Json.encodeToString(
        VoicePreferenceStoreState.serializer(),
        nextStore
    )
}

/*
 * Decodes the voice preference store from its stored string and resolves legacy recent voices
 * against the given references keyed by playback id. It then writes the result back as JSON.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import com.solviria.app.reader.data.model.local.VoicePreferenceReference
import com.solviria.app.reader.data.model.local.withResolvedLegacyRecentVoices
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal fun MutablePreferences.resolveLegacyRecentVoices(referencesByPlaybackId: Map<String, VoicePreferenceReference>) {
    val current = ReaderPreference.decodeVoicePreferenceStore(get<String>(voicePreferenceStoreV2))
    val updated = current.withResolvedLegacyRecentVoices(
        referencesByPlaybackId,
        20,
    )
    // Returns before writing when resolution changes nothing, so an unchanged store is not
    // re-encoded.
    if (updated == current) return
    set(voicePreferenceStoreV2, Json.encodeToString(updated))
}

/*
 * Turns each raw preferences snapshot into a BackgroundMusicSettings value and forwards it to the
 * wrapped collector, so a preferences flow can be read as music settings.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.Preferences
import backgroundmusic.BackgroundMusicSelection
import backgroundmusic.BackgroundMusicSettings
import kotlinx.coroutines.flow.FlowCollector

class BackgroundMusicSettingsCollector(
    private val collector: FlowCollector<BackgroundMusicSettings>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val source = value[backgroundMusicSource]
        // Any source value other than the two known strings, including a missing one, falls back
        // to Off.
        val selection = when (source) {
            "external" -> BackgroundMusicSelection.External
            "built_in" -> {
                val id = value[backgroundMusicSoundId].orEmpty()
                val name = value[backgroundMusicSoundName].orEmpty()
                val audioUrl = value[backgroundMusicAudioUrl].orEmpty()
                // A built-in choice needs a non-blank id and audio URL; a blank name is allowed,
                // but an id with no URL yields Off.
                if (id.isNotBlank() && audioUrl.isNotBlank()) {
                    BackgroundMusicSelection.BuiltIn(
                        soundId = id,
                        soundName = name,
                        audioUrl = audioUrl
                    )
                } else {
                    BackgroundMusicSelection.Off
                }
            }
            else -> BackgroundMusicSelection.Off
        }
        // Volume defaults to 42 when unset and is clamped to 0..100, so a stored 150 emits 100 and
        // -5 emits 0.
        collector.emit(
            BackgroundMusicSettings(
                selection = selection,
                volume = (value[backgroundMusicVolume] ?: 42).coerceIn(0, 100)
            )
        )
    }
}

/*
 * Writes background music settings into a preferences edit. The volume is written first. A source
 * tag is then chosen from the selection type, and sound details are stored only for a built-in
 * sound.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import backgroundmusic.BackgroundMusicSelection
import backgroundmusic.BackgroundMusicSettings

internal fun MutablePreferences.saveBackgroundMusicSettings(settings: BackgroundMusicSettings) {
    set(backgroundMusicVolume, settings.volume.coerceIn(0, 100))
    when (val selection = settings.selection) {
        BackgroundMusicSelection.Off -> {
            set(backgroundMusicSource, "off")
            // Off and External both clear the three sound fields, so no stale details remain from
            // an earlier built-in choice.
            remove(backgroundMusicSoundId)
            remove(backgroundMusicSoundName)
            remove(backgroundMusicAudioUrl)
        }

        BackgroundMusicSelection.External -> {
            set(backgroundMusicSource, "external")
            remove(backgroundMusicSoundId)
            remove(backgroundMusicSoundName)
            remove(backgroundMusicAudioUrl)
        }

        is BackgroundMusicSelection.BuiltIn -> {
            set(backgroundMusicSource, "built_in")
            set(backgroundMusicSoundId, selection.soundId)
            set(backgroundMusicSoundName, selection.soundName)
            set(backgroundMusicAudioUrl, selection.audioUrl)
        }
    }
}

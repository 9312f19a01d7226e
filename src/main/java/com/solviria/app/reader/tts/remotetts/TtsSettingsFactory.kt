/*
 * Turns stored TTS preferences into concrete settings for the remote engine, filling each missing
 * value from the publication, the injected defaults, and then fixed fallbacks.
 */
package com.solviria.app.reader.tts.remotetts

import com.solviria.app.reader.utils.ReaderLanguageResolver
import com.solviria.app.reader.utils.extensions.resolveLanguage
import java.util.Locale
import org.readium.navigator.media.tts.android.AndroidTtsDefaults
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language

/**
 * Resolves AndroidTtsSettings from user preferences and defaults.
 */
internal class TtsSettingsFactory(
    private val publication: Publication,
    private val defaults: AndroidTtsDefaults
) : RemoteTtsEngine.SettingsResolver {

    override fun resolve(preferences: AndroidTtsPreferences): AndroidTtsSettings {
        // Language falls back in order: explicit preference, the publication's content language,
        // the defaults, then the device locale.
        val language = preferences.language
            ?: ReaderLanguageResolver.resolveContentLanguage(publication)?.resolveLanguage()?.let { Language(it) }
            ?: defaults.language
            ?: Language(Locale.getDefault())

        // The override flag is true only when the user chose a language; pitch and speed fall back
        // to 1.0, and voices to empty.
        return AndroidTtsSettings(
            language,
            preferences.language != null,
            preferences.pitch ?: defaults.pitch ?: 1.0,
            preferences.speed ?: defaults.speed ?: 1.0,
            preferences.voices.orEmpty()
        )
    }
}

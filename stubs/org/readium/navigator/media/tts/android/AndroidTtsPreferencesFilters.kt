// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; splits AndroidTtsPreferences into the part shared by all publications and the part kept per publication, and stores them as JSON.
package org.readium.navigator.media.tts.android

import kotlinx.serialization.json.Json
import org.readium.r2.navigator.preferences.PreferencesFilter
import org.readium.r2.navigator.preferences.PreferencesSerializer

/** Preferences shared by every publication: all but the language. */
public object AndroidTtsSharedPreferencesFilter : PreferencesFilter<AndroidTtsPreferences> {
    override fun filter(preferences: AndroidTtsPreferences): AndroidTtsPreferences =
        preferences.copy(language = null)
}

/** Preferences kept per publication: only the language. */
public object AndroidTtsPublicationPreferencesFilter : PreferencesFilter<AndroidTtsPreferences> {
    override fun filter(preferences: AndroidTtsPreferences): AndroidTtsPreferences =
        AndroidTtsPreferences(language = preferences.language)
}

/** AndroidTtsPreferences as JSON; unknown keys are skipped when reading. */
public class AndroidTtsPreferencesSerializer : PreferencesSerializer<AndroidTtsPreferences> {
    private val json = Json { ignoreUnknownKeys = true }

    override fun serialize(preferences: AndroidTtsPreferences): String =
        json.encodeToString(AndroidTtsPreferences.serializer(), preferences)

    override fun deserialize(preferences: String): AndroidTtsPreferences =
        json.decodeFromString(AndroidTtsPreferences.serializer(), preferences)
}

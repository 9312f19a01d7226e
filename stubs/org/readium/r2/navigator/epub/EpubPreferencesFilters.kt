// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; splits EpubPreferences into the part shared by all EPUBs and the part kept per publication, and stores them as JSON.
package org.readium.r2.navigator.epub

import kotlinx.serialization.json.Json
import org.readium.r2.navigator.preferences.PreferencesFilter
import org.readium.r2.navigator.preferences.PreferencesSerializer

/** Preferences shared by every EPUB: all but language, reading progression, spread and vertical text. */
public object EpubSharedPreferencesFilter : PreferencesFilter<EpubPreferences> {
    override fun filter(preferences: EpubPreferences): EpubPreferences =
        preferences.copy(language = null, readingProgression = null, spread = null, verticalText = null)
}

/** Preferences kept per publication: language, reading progression, spread and vertical text. */
public object EpubPublicationPreferencesFilter : PreferencesFilter<EpubPreferences> {
    override fun filter(preferences: EpubPreferences): EpubPreferences =
        EpubPreferences(
            language = preferences.language,
            readingProgression = preferences.readingProgression,
            spread = preferences.spread,
            verticalText = preferences.verticalText,
        )
}

/** EpubPreferences as JSON; unknown keys are skipped when reading. */
public class EpubPreferencesSerializer : PreferencesSerializer<EpubPreferences> {
    private val json = Json { ignoreUnknownKeys = true }

    override fun serialize(preferences: EpubPreferences): String =
        json.encodeToString(EpubPreferences.serializer(), preferences)

    override fun deserialize(preferences: String): EpubPreferences =
        json.decodeFromString(EpubPreferences.serializer(), preferences)
}

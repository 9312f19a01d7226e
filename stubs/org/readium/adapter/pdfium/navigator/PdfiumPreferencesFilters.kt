// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; splits PdfiumPreferences into the part shared by all PDFs and the part kept per publication, and stores them as JSON.
package org.readium.adapter.pdfium.navigator

import kotlinx.serialization.json.Json
import org.readium.r2.navigator.preferences.PreferencesFilter
import org.readium.r2.navigator.preferences.PreferencesSerializer

/** Preferences shared by every PDF: all but the reading progression. */
public object PdfiumSharedPreferencesFilter : PreferencesFilter<PdfiumPreferences> {
    override fun filter(preferences: PdfiumPreferences): PdfiumPreferences =
        preferences.copy(readingProgression = null)
}

/** Preferences kept per publication: only the reading progression. */
public object PdfiumPublicationPreferencesFilter : PreferencesFilter<PdfiumPreferences> {
    override fun filter(preferences: PdfiumPreferences): PdfiumPreferences =
        PdfiumPreferences(readingProgression = preferences.readingProgression)
}

/** PdfiumPreferences as JSON; unknown keys are skipped when reading. */
public class PdfiumPreferencesSerializer : PreferencesSerializer<PdfiumPreferences> {
    private val json = Json { ignoreUnknownKeys = true }

    override fun serialize(preferences: PdfiumPreferences): String =
        json.encodeToString(PdfiumPreferences.serializer(), preferences)

    override fun deserialize(preferences: String): PdfiumPreferences =
        json.decodeFromString(PdfiumPreferences.serializer(), preferences)
}

/*
 * Persists the global translation settings by writing a normalized target language tag and the
 * display mode's persisted value in one edit.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import com.solviria.app.reader.translation.LanguageCodes
import com.solviria.app.reader.translation.TranslationConfig
import java.util.Locale

private class SaveGlobalTranslationConfigEdit(
    private val config: TranslationConfig,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        // If normalizeLanguageTag returns null, the stored language falls back to "en", so this
        // key always gets a non-null value.
        preferences[globalTranslationTargetLanguage] =
            LanguageCodes.normalizeLanguageTag(config.targetLanguage) ?: Locale.ENGLISH.language
        preferences[globalTranslationDisplayMode] = config.displayMode.persistedValue
    }
}

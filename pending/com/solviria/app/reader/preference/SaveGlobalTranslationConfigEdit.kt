package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import com.solviria.app.reader.translation.LanguageCodes
import com.solviria.app.reader.translation.TranslationConfig
import java.util.Locale

private class SaveGlobalTranslationConfigEdit(
    private val config: TranslationConfig,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        // An unrecognised target language tag falls back to English, so this key is never left
        // unset by this edit.
        preferences[GLOBAL_TRANSLATION_TARGET_LANGUAGE_KEY] =
            LanguageCodes.normalizeLanguageTag(config.targetLanguage) ?: Locale.ENGLISH.language
        // Saves the display mode's persisted value, not the enum itself.
        preferences[GLOBAL_TRANSLATION_DISPLAY_MODE_KEY] = config.displayMode.persistedValue
    }
}

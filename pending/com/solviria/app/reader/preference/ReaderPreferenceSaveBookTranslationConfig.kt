package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import com.solviria.app.reader.translation.LanguageCodes
import com.solviria.app.reader.translation.TranslationConfig
import java.util.Locale

internal suspend fun MutablePreferences.saveBookTranslationConfig(
    bookId: String,
    config: TranslationConfig
) {
    // Marks that this book has its own saved config, even when language fields are cleared below.
    this[ReaderPreference.translationConfigSavedKey(bookId)] = true
    val normalizedSourceLanguage = LanguageCodes.normalizeLanguageTag(config.sourceLanguage)
    // A source tag that fails normalization is removed rather than stored, leaving the source
    // unset.
    if (normalizedSourceLanguage != null) {
        this[ReaderPreference.translationSourceLanguageKey(bookId)] = normalizedSourceLanguage
    } else {
        remove(ReaderPreference.translationSourceLanguageKey(bookId))
    }
    // Target always gets a value, falling back to English when normalization returns null.
    this[ReaderPreference.translationTargetLanguageKey(bookId)] =
        LanguageCodes.normalizeLanguageTag(config.targetLanguage) ?: Locale.ENGLISH.language
    this[ReaderPreference.translationDisplayModeKey(bookId)] = config.displayMode.persistedValue
    this[ReaderPreference.translationEnabledKey(bookId)] = config.isEnabled
    val normalizedRememberedLanguagePair = config.rememberedLanguagePair
    // A null pair removes any earlier remembered pair instead of keeping it.
    if (normalizedRememberedLanguagePair != null) {
        this[ReaderPreference.translationLanguagePairKey(bookId)] = normalizedRememberedLanguagePair
    } else {
        remove(ReaderPreference.translationLanguagePairKey(bookId))
    }
}

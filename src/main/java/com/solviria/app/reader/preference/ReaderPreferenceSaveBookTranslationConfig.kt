/*
 * Writes one book's translation settings into per-book keys built from bookId, normalizing
 * language tags before they are stored.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import com.solviria.app.reader.translation.LanguageCodes
import com.solviria.app.reader.translation.TranslationConfig
import java.util.Locale

internal fun MutablePreferences.saveBookTranslationConfig(
    bookId: String,
    config: TranslationConfig
) {
    // Set first and unconditionally, so the book is marked as having saved settings even when the
    // source is cleared below.
    this[ReaderPreference.bookTranslationInitializedKey(bookId)] = true
    val normalizedSourceLanguage = LanguageCodes.normalizeLanguageTag(config.sourceLanguage)
    // A source tag that fails normalization deletes the stored source rather than leaving an older
    // value behind.
    if (normalizedSourceLanguage != null) {
        this[ReaderPreference.bookTranslationSourceKey(bookId)] = normalizedSourceLanguage
    } else {
        remove(ReaderPreference.bookTranslationSourceKey(bookId))
    }
    // Unlike the source, the target always gets a value: an unnormalizable tag falls back to
    // Locale.ENGLISH.language, "en".
    this[ReaderPreference.bookTranslationTargetKey(bookId)] =
        LanguageCodes.normalizeLanguageTag(config.targetLanguage) ?: Locale.ENGLISH.language
    this[ReaderPreference.bookTranslationDisplayModeKey(bookId)] = config.displayMode.persistedValue
    this[ReaderPreference.bookTranslationEnabledKey(bookId)] = config.enabled
    val normalizedRememberedLanguagePair = config.rememberedLanguagePair
    // A null pair removes the key, so no earlier remembered pair survives.
    if (normalizedRememberedLanguagePair != null) {
        this[ReaderPreference.bookTranslationRememberedPairKey(bookId)] = normalizedRememberedLanguagePair
    } else {
        remove(ReaderPreference.bookTranslationRememberedPairKey(bookId))
    }
}

/*
 * Stores a language change in the book's translation config before telling the fragment it
 * changed.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.translation.TranslationConfig

internal suspend fun VisualReaderFragment.applyLanguageChange(updated: TranslationConfig) {
    readerViewModel.saveCurrentBookTranslationConfig(updated)
    onTranslationConfigChanged(updated)
}

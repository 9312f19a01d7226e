/*
 * Saves the book's translation config first, then notifies the fragment that it changed.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.translation.TranslationConfig

internal suspend fun VisualReaderFragment.saveTranslationConfig(updated: TranslationConfig) {
    readerViewModel.saveCurrentBookTranslationConfig(updated)
    onTranslationConfigChanged(updated)
}

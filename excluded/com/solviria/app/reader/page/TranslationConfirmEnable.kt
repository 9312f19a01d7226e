/*
 * Turns on translation with the chosen language pair remembered, and persists the config only when
 * the fragment accepts it.
 */
package com.solviria.app.reader.page

import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.reader.translation.TranslationConfig
import com.solviria.app.resource.R

internal suspend fun VisualReaderFragment.confirmTranslationEnable(
    current: TranslationConfig,
    rememberedPair: String?,
) {
    val updated = current.copy(
        remember = true,
        rememberedPair = rememberedPair,
    )
    // When applying fails, both the save and the success toast are skipped, so this path never
    // stores a config the reader did not take.
    if (applyTranslationConfig(updated)) {
        readerViewModel.saveCurrentBookTranslationConfig(updated)
        ToastUtils.showShort(R.string.str_book_translation_enabled)
    }
}

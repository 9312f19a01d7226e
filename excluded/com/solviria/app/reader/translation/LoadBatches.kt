/*
 * Returns the batches from buildBatches for the given order unchanged, adding no filtering of its
 * own.
 */
package com.solviria.app.reader.translation

import com.solviria.app.reader.translation.BookTranslationController.TextChunk
import app.translation.TranslationParagraph

private suspend fun loadBatches(
    controller: BookTranslationController,
    ordered: List<TranslationParagraph>,
): List<List<TextChunk>> {
    return buildBatches(controller, ordered)
}

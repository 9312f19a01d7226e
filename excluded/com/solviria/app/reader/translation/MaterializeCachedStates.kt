/*
 * Converts cache hits into successful paragraph states. Each candidate is looked up in
 * cachedResults by its lookup, restored through restoreCachedTranslation, and emitted as a
 * key-state pair carrying the restored text, paragraph and format spans, in candidate order.
 */
package com.solviria.app.reader.translation

import com.solviria.app.reader.translation.BookTranslationController.CacheCandidate
import com.solviria.app.reader.translation.BookTranslationController.ParagraphKey
import app.translation.TranslationParagraphState
import com.solviria.app.reader.translation.cache.CachedTranslation
import com.solviria.app.reader.translation.cache.CacheLookup
import com.solviria.reader.nativ.translation.NativeTranslationStatus
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

private suspend fun materializeCachedStates(
    controller: BookTranslationController,
    cacheCandidates: List<CacheCandidate>,
    cachedResults: LinkedHashMap<CacheLookup, CachedTranslation>,
): List<Pair<ParagraphKey, TranslationParagraphState>> {
    // Returning an empty or one-element list drops a candidate when its lookup has no entry or
    // restoration returns null, so the result can be shorter than the input.
    return cacheCandidates.flatMap { candidate ->
        currentCoroutineContext().ensureActive()
        val cached = cachedResults[candidate.lookup] ?: return@flatMap emptyList()
        val restored = restoreCachedTranslation(controller, candidate.paragraph, cached) ?: return@flatMap emptyList()

        listOf(candidate.key to TranslationParagraphState(
            chapterIndex = candidate.key.chapterIndex,
            paragraphIndex = candidate.key.paragraphIndex,
            status = NativeTranslationStatus.SUCCESS,
            translatedText = restored.text,
            translatedParagraph = restored.paragraph,
            formatSpans = restored.formatSpans,
        ))
    }
}

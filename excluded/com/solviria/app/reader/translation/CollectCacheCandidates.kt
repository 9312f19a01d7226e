/*
 * Turns an ordered paragraph list into cache lookups, keeping input order and skipping paragraphs
 * whose controller state already reports SUCCESS. Each remaining paragraph gets a lookup built
 * from its location key and a cache key derived from its plan.
 */
package com.solviria.app.reader.translation

import com.solviria.app.reader.translation.BookTranslationController.CacheCandidate
import com.solviria.app.reader.translation.BookTranslationController.ParagraphKey
import app.translation.TranslationParagraph
import com.solviria.reader.nativ.translation.NativeTranslationStatus
import com.solviria.app.reader.translation.cache.CacheLookup
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

private suspend fun collectCacheCandidates(
    controller: BookTranslationController,
    ordered: List<TranslationParagraph>,
): List<CacheCandidate> {
    return ordered.mapNotNull { paragraph ->
        currentCoroutineContext().ensureActive()
        val key = ParagraphKey(paragraph.chapterIndex, paragraph.paragraphIndex)
        // A paragraph with no recorded state, or any status other than SUCCESS, is kept as a
        // candidate.
        if (controller.paragraphStates[key]?.status == NativeTranslationStatus.SUCCESS) return@mapNotNull null
        val plan = buildParagraphPlan(controller, paragraph)
        CacheCandidate(
            key = key,
            paragraph = paragraph,
            lookup = CacheLookup(
                locationKey = paragraph.locationKey,
                cacheKey = cacheKeyFor(controller, plan),
            ),
        )
    }
}

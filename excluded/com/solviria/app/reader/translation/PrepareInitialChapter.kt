/*
 * Installs cache-restored paragraph states for the first chapter, then builds and logs a snapshot,
 * or returns null when the result no longer applies.
 */
package com.solviria.app.reader.translation

import android.os.SystemClock
import android.util.Log
import com.solviria.app.reader.translation.BookTranslationController.ParagraphKey
import app.translation.NativeTranslationSnapshot
import app.translation.TranslationParagraph
import app.translation.TranslationParagraphState
import kotlin.jvm.internal.Ref

private suspend fun prepareInitialChapter(
    controller: BookTranslationController,
    expectedGeneration: Long,
    requestedSnapshot: NativeTranslationSnapshot,
    restoredStates: ArrayList<TranslationParagraphState>,
    paragraphs: List<TranslationParagraph>,
    queryElapsed: Long,
    hashElapsedNs: Ref.LongRef,
    startedAt: Long,
): NativeTranslationSnapshot? {
    val config = getConfig(controller) ?: return null
    // Stops if the controller closed, the generation moved on, or the config no longer matches the
    // requested snapshot, so a stale restore is not written.
    if (controller.isClosed || getGeneration(controller) != expectedGeneration || !matchesRequest(controller, config, requestedSnapshot)) return null

    // Each restored state goes into both paragraphStates and visibleStates under its chapter and
    // paragraph key, replacing any existing entry.
    restoredStates.forEach { state ->
        val key = ParagraphKey(state.chapterIndex, state.paragraphIndex)
        controller.paragraphStates[key] = state
        controller.visibleStates[key] = state
    }
    trimCaches(controller, retainRestored = false)
    val snapshot = buildSnapshot(controller, config)
    // hashElapsedNs is divided by 1_000_000 to log milliseconds; for example, 2_500_000 logs as 2.
    Log.d(
        "NativeBoot",
        "translationCacheReady paragraphs=${paragraphs.size} hits=${restoredStates.size} queryMs=$queryElapsed hashMs=${hashElapsedNs.element / 1_000_000} elapsedMs=${SystemClock.elapsedRealtime() - startedAt}",
    )
    return snapshot
}

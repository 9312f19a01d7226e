/*
 * Works out the start and exclusive end of a TTS loop range around an anchor locator. resolve
 * returns null for OFF, otherwise tries the injected native resolver and falls back to walking
 * Readium utterances. Each Readium helper creates and opens its own utterance source at the
 * anchor, so no read position is shared between them. Paragraph edges come from line-break markers
 * after an utterance, and chapter start from comparing chapter targets.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.tts.chunk.ChunkUtteranceSourceFactory
import com.solviria.app.reader.tts.chunk.chapterTargetOf
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.content.hasLineBreakBoundaryAfter

/**
 * 优先使用 Native bounds，Native 返回 null 时使用 Readium 兜底 bounds.
 * - OFF 仍然返回 null.
 */
class TtsLoopPlaybackBoundsResolver(
    private val publication: Publication,
    private val nativeBoundsResolver: (suspend (TtsLoopPlaybackMode, Locator) -> TtsLoopPlaybackBounds?)?,
) {
    suspend fun resolve(mode: TtsLoopPlaybackMode, anchor: Locator): TtsLoopPlaybackBounds? {
        if (mode == TtsLoopPlaybackMode.OFF) {
            return null
        }
        // A non-null native result is returned as is; a null result or a missing native resolver
        // falls through to the Readium walk.
        nativeBoundsResolver?.invoke(mode, anchor)?.let {
            return it
        }
        return resolveReadium(mode, anchor)
    }

    private suspend fun resolveReadium(mode: TtsLoopPlaybackMode, anchor: Locator): TtsLoopPlaybackBounds? {
        val source = ChunkUtteranceSourceFactory.createUtteranceSource(publication, anchor)
        source.open()
        val anchorUtterance = source.currentOrNext() ?: return null
        return when (mode) {
            TtsLoopPlaybackMode.OFF -> null
            // The sentence range runs from the anchor utterance to the next utterance's locator;
            // the end is null when the anchor utterance is the last one.
            TtsLoopPlaybackMode.SENTENCE -> TtsLoopPlaybackBounds(
                mode = mode,
                startLocator = anchorUtterance.locator,
                endExclusiveLocator = source.next()?.locator,
            )
            TtsLoopPlaybackMode.PARAGRAPH -> TtsLoopPlaybackBounds(
                mode = mode,
                startLocator = resolveReadiumParagraphStart(anchor) ?: anchor,
                endExclusiveLocator = resolveReadiumParagraphEnd(anchor),
            )
            // Chapter loops only fix a start; the null end leaves the range open.
            TtsLoopPlaybackMode.CHAPTER -> TtsLoopPlaybackBounds(
                mode = mode,
                startLocator = resolveReadiumChapterStart(anchor) ?: anchor,
                endExclusiveLocator = null,
            )
        }
    }

    private suspend fun resolveReadiumParagraphStart(anchor: Locator): Locator? {
        val source = ChunkUtteranceSourceFactory.createUtteranceSource(publication, anchor)
        source.open()
        val anchorUtterance = source.currentOrNext() ?: return anchor
        var startUtterance = anchorUtterance
        var previous = source.previous()
        // Walks backward until an utterance that has a line break after it, which closes the
        // previous paragraph; with A, B(break), C, D(anchor) it stops at B and returns C.
        while (previous != null && !previous.locator.hasLineBreakBoundaryAfter()) {
            startUtterance = previous
            previous = source.previous()
        }
        return startUtterance.locator
    }

    private suspend fun resolveReadiumParagraphEnd(anchor: Locator): Locator? {
        val source = ChunkUtteranceSourceFactory.createUtteranceSource(publication, anchor)
        source.open()
        var currentUtterance = source.currentOrNext() ?: return null
        // Advances to the utterance that ends the paragraph; yields null if the source runs out
        // before any break.
        while (!currentUtterance.locator.hasLineBreakBoundaryAfter()) {
            currentUtterance = source.next() ?: return null
        }
        // The end is exclusive, so it is the utterance after the paragraph's last one, or null if
        // none follows.
        return source.next()?.locator
    }

    private suspend fun resolveReadiumChapterStart(anchor: Locator): Locator? {
        val source = ChunkUtteranceSourceFactory.createUtteranceSource(publication, anchor)
        source.open()
        var currentUtterance = source.currentOrNext() ?: return anchor
        val chapterTarget = currentUtterance.locator.chapterTargetOf()
        var previous = source.previous()
        // Stops at the first earlier utterance whose chapter target differs, or at the start of
        // the source.
        while (previous != null && previous.locator.chapterTargetOf() == chapterTarget) {
            currentUtterance = previous
            previous = source.previous()
        }
        return currentUtterance.locator
    }
}

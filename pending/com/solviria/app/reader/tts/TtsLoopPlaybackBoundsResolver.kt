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
    /**
     * OFF returns null before either resolver runs, so the native callback is never asked about
     * OFF.
     */
    suspend fun resolve(mode: TtsLoopPlaybackMode, anchor: Locator): TtsLoopPlaybackBounds? {
        if (mode == TtsLoopPlaybackMode.OFF) {
            return null
        }
        // A null from the native resolver falls through to the Readium bounds; any non-null native
        // result wins as is.
        nativeBoundsResolver?.invoke(mode, anchor)?.let {
            return it
        }
        return resolveReadium(mode, anchor)
    }

    private suspend fun resolveReadium(mode: TtsLoopPlaybackMode, anchor: Locator): TtsLoopPlaybackBounds? {
        val source = ChunkUtteranceSourceFactory.createUtteranceSource(publication, anchor)
        source.c()
        // If the source yields no utterance at the anchor, no bounds are returned.
        val anchorUtterance = source.a() ?: return null
        return when (mode) {
            TtsLoopPlaybackMode.OFF -> null
            TtsLoopPlaybackMode.SENTENCE -> TtsLoopPlaybackBounds(
                mode = mode,
                startAnchor = anchorUtterance.b(),
                endBoundary = source.b()?.b(),
            )
            TtsLoopPlaybackMode.PARAGRAPH -> TtsLoopPlaybackBounds(
                mode = mode,
                startAnchor = resolveReadiumParagraphStart(anchor),
                endBoundary = resolveReadiumParagraphEnd(anchor),
            )
            TtsLoopPlaybackMode.CHAPTER -> TtsLoopPlaybackBounds(
                mode = mode,
                startAnchor = resolveReadiumChapterStart(anchor),
                endBoundary = null,
            )
        }
    }

    private suspend fun resolveReadiumParagraphStart(anchor: Locator): Locator? {
        val source = ChunkUtteranceSourceFactory.createUtteranceSource(publication, anchor)
        source.c()
        // With no utterance at the anchor, the anchor itself serves as the paragraph start.
        val anchorUtterance = source.a() ?: return anchor
        var startUtterance = anchorUtterance
        var previous = source.d()
        // Walks backwards until the previous utterance ends with a line break, so the start is the
        // first utterance after that break.
        while (previous != null && !previous.b().hasLineBreakBoundaryAfter()) {
            startUtterance = previous
            previous = source.d()
        }
        return startUtterance.b()
    }

    private suspend fun resolveReadiumParagraphEnd(anchor: Locator): Locator? {
        val source = ChunkUtteranceSourceFactory.createUtteranceSource(publication, anchor)
        source.c()
        var currentUtterance = source.a() ?: return null
        // Steps forward to the utterance closing the paragraph; running out of utterances gives a
        // null end.
        while (!currentUtterance.b().hasLineBreakBoundaryAfter()) {
            currentUtterance = source.b() ?: return null
        }
        // The end boundary is the utterance after the paragraph, or null when the paragraph is
        // last.
        return source.b()?.b()
    }

    private suspend fun resolveReadiumChapterStart(anchor: Locator): Locator? {
        val source = ChunkUtteranceSourceFactory.createUtteranceSource(publication, anchor)
        source.c()
        var currentUtterance = source.a() ?: return anchor
        val chapterTarget = currentUtterance.b().chapterTargetOf()
        var previous = source.d()
        // Walks back while utterances share the anchor's chapter target, stopping at the first one
        // in this chapter.
        while (previous != null && previous.b().chapterTargetOf() == chapterTarget) {
            currentUtterance = previous
            previous = source.d()
        }
        return currentUtterance.b()
    }
}

/*
 * Wraps another ChunkContentSession so that feeding stops at a chapter boundary. Every call is
 * delegated. getFollowingUtterances cuts each batch at the first utterance from another chapter
 * and records that utterance's locator in interruptedLocator. Later reads then return nothing
 * until seek, seekForFeeding or retarget resets it. With no target chapter, everything passes
 * through.
 */
package com.solviria.app.reader.tts.chunk

import com.zenvivo.customSynthesize.library.chunk.ChunkInput
import org.readium.navigator.media.tts.ExtractedUtterance
import org.readium.r2.shared.publication.Locator

internal class ChapterBoundedContentSession(
    private val delegate: ChunkContentSession,
    private var targetChapter: ChapterTarget?,
) : ChunkContentSession {
    var interruptedLocator: Locator? = null
        private set

    override fun toChunk(utterance: ExtractedUtterance): ChunkInput = delegate.toChunk(utterance)

    override suspend fun getFollowingUtterances(
        limit: Int,
        maxTextChars: Int,
    ): List<ExtractedUtterance> {
        val target = targetChapter ?: return delegate.getFollowingUtterances(limit, maxTextChars)
        // Once a cut has happened, the delegate is not read again, so the chapter end stays final.
        if (hasInterruptedLocator()) return emptyList()

        val candidates = delegate.getFollowingUtterances(limit, maxTextChars)
        val boundedResults = mutableListOf<ExtractedUtterance>()
        // Utterances after the cut are dropped; for example, if the third of five candidates is in
        // the next chapter, only two are returned.
        for (utterance in candidates) {
            // Stop at the first utterance outside the target chapter and remember where it was cut.
            if (ChunkNavigationUtils.chapterTargetOf(utterance.locator) != target) {
                interruptedLocator = utterance.locator
                break
            }
            boundedResults += utterance
        }
        return boundedResults
    }

    override suspend fun getCurrentUtterance(): ExtractedUtterance? = delegate.getCurrentUtterance()

    override suspend fun seek(locator: Locator) {
        delegate.seek(locator)
        interruptedLocator = null
    }

    override suspend fun seekForFeeding(locator: Locator) {
        delegate.seekForFeeding(locator)
        interruptedLocator = null
    }

    override fun findUtterance(unitId: String): ExtractedUtterance? = delegate.findUtterance(unitId)

    override suspend fun getUtteranceWindow(locator: Locator): ChunkUtteranceWindow? = delegate.getUtteranceWindow(locator)

    fun hasInterruptedLocator(): Boolean = interruptedLocator != null

    fun retarget(
        targetChapter: ChapterTarget?,
        interruptedLoopBoundary: Locator?,
    ) {
        this.targetChapter = targetChapter
        // The boundary stays an interruption only if it lies outside the new target; a null target
        // or a boundary inside the target clears it.
        interruptedLocator =
            if (interruptedLoopBoundary != null &&
                targetChapter != null &&
                ChunkNavigationUtils.chapterTargetOf(interruptedLoopBoundary) != targetChapter
            ) {
                interruptedLoopBoundary
            } else {
                null
            }
    }
}

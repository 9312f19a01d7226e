/*
 * Feeds plain chunk text. The current utterance is spoken first. Each batch then gathers following
 * utterances with collectWindow under fixed 600-character and 600-word limits and appends them to
 * ChunkSessionProxy one at a time.
 */
package com.solviria.app.reader.tts.chunk.feed

import com.zenvivo.customSynthesize.library.middleware.ChunkSessionProxy
import com.solviria.app.reader.tts.chunk.ChunkContentSession
import org.readium.navigator.media.tts.ExtractedUtterance

internal class PlainChunkTextFeedStrategy(
    private val contentSession: ChunkContentSession,
    private val feedState: ChunkFeedState
) : ChunkFeedStrategy {
    override suspend fun startFeed(current: ExtractedUtterance): ChunkFeedStartResult {
        val startChunk = contentSession.toChunk(current)
        ChunkSessionProxy.speakUnit(startChunk, true, false)
        // The start chunk's text is returned as seed text; if it is passed as initialText to
        // feedBatch, it counts toward the batch limits without being appended again.
        return ChunkFeedStartResult(shouldFeedAfterStart = true, feedSeedText = startChunk.text)
    }

    override suspend fun feedBatch(
        reason: String,
        initialText: String,
        initialUtterance: ExtractedUtterance?
    ): ChunkFeedStepResult {
        val collected = collectWindow(
            contentSession = contentSession,
            feedState = feedState,
            feedBatchChars = FEED_BATCH_CHARS,
            feedBatchWords = FEED_BATCH_WORDS,
            initialUtterance = initialUtterance,
            initialText = initialText
        )
        // Units are appended in collection order, each with the listener from the SSML strategy.
        collected.units.forEach { ChunkSessionProxy.appendUnit(it, SsmlChunkTextFeedStrategy.NO_OP_LISTENER) }
        // chars and words include the seed text, so they can be nonzero while appended is 0.
        return ChunkFeedStepResult(
            appended = collected.units.size,
            chars = collected.chars,
            words = collected.words
        )
    }

    private companion object {
        const val FEED_BATCH_CHARS = 600
        const val FEED_BATCH_WORDS = 600
    }
}

package com.solviria.app.reader.tts.chunk.feed

import com.zenvivo.customSynthesize.library.chunk.ChunkPlaybackBufferEvent
import com.zenvivo.customSynthesize.library.chunk.ChunkRequest
import com.zenvivo.customSynthesize.library.chunk.TextSource
import com.zenvivo.customSynthesize.library.middleware.ChunkSessionProxy
import org.readium.navigator.media.tts.ExtractedUtterance

/**
 * How ChunkTextFeedController hands text to the chunk session (plain or SSML). Written from the
 * controller and its two strategies.
 */
internal interface ChunkFeedStrategy {
    suspend fun startFeed(current: ExtractedUtterance): ChunkFeedStartResult

    suspend fun feedBatch(
        reason: String,
        initialText: String,
        initialUtterance: ExtractedUtterance?
    ): ChunkFeedStepResult

    /** The session's buffer state the flush decision reads. */
    fun bufferSnapshot(): ChunkPlaybackBufferEvent = ChunkSessionProxy.getSessionState()

    /** Rebuilds a failed batch from coveredTextEnd on; null when the strategy can't. */
    fun buildRetryBatch(originalBatch: TextSource, coveredTextEnd: Int, retryCount: Int): ChunkRequest? = null
}

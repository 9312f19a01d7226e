/*
 * Moves text from a content session into a chunked speech synthesis session and decides, on each
 * playback buffer event, whether to append more text, flush pending text or end input. A start or
 * seek launches a coroutine that resets the feed state, positions the content session, picks a
 * plain or SSML feed strategy and feeds the first batch. Later buffer events pull more batches
 * through that strategy until the shared ChunkFeedState reports the end of the text, after which
 * input is ended through ChunkSessionProxy. Starts, boundary continuations and buffer events all
 * run under one Mutex, so they never interleave.
 */
package com.solviria.app.reader.tts.chunk

import app.log.ReaderLogger
import com.zenvivo.customSynthesize.library.chunk.ChunkPlaybackBufferEvent
import com.zenvivo.customSynthesize.library.chunk.ChunkRequest
import com.zenvivo.customSynthesize.library.chunk.TextSource
import com.zenvivo.customSynthesize.library.middleware.ChunkSessionProxy
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import com.solviria.app.reader.tts.chunk.feed.ChunkFeedMode
import com.solviria.app.reader.tts.chunk.feed.ChunkFeedStrategy
import com.solviria.app.reader.tts.chunk.feed.ChunkFeedState
import com.solviria.app.reader.tts.chunk.feed.PlainChunkTextFeedStrategy
import com.solviria.app.reader.tts.chunk.feed.SsmlChunkTextFeedStrategy
import com.solviria.app.reader.tts.chunk.feed.SsmlContextResolveResult
import com.solviria.app.reader.tts.chunk.feed.SsmlModeResolver
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.readium.navigator.media.tts.ExtractedUtterance
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/**
 * The two duration thresholds are in milliseconds: with the defaults, feeding stops once 300_000
 * ms of audio is ready, and a flush is forced below 30_000 ms. Both callbacks run inside the
 * launched start coroutine while the mutex is held.
 */
internal class ChunkTextFeedController(
    private val publication: Publication,
    private val contentSession: ChunkContentSession,
    private val coroutineScope: CoroutineScope,
    private val bookId: String?,
    private val language: String,
    private val multiRoleRepository: MultiRoleRepository?,
    private val feedMode: ChunkFeedMode,
    private val runtimeConfig: ChunkTtsRuntimeConfig,
    private val onStartFailed: (String) -> Unit,
    private val onContentExhausted: () -> Unit,
    private val minReadyFutureDurationMs: Long = 300_000,
    private val criticalReadyFutureDurationMs: Long = 30_000,
    private val maxQueuedChunkCount: Int = 2
) {
    /**
     * Guards the mutable fields below. feedBatch and the flush helpers assume the caller already
     * holds it.
     */
    private val mutex = Mutex()
    private val ssmlModeResolver = SsmlModeResolver(multiRoleRepository = multiRoleRepository)
    /**
     * One ChunkFeedState instance is shared with every strategy, so a reachedEnd set by a strategy
     * is seen here. This controller clears it again on each start.
     */
    private val textReader = ChunkFeedState()
    /**
     * Lazy so that a single plain strategy is built and reused as the initial strategy, as the
     * PLAIN mode result and as the SSML fallback.
     */
    private val plainStrategyLazy = lazy {
        PlainChunkTextFeedStrategy(
            contentSession = contentSession,
            feedState = textReader
        )
    }
    private fun plainStrategy(): PlainChunkTextFeedStrategy = plainStrategyLazy.value

    /**
     * Starts as the plain strategy so bufferSnapshot and buildRetryBatch have a target before any
     * start. It is replaced on each successful start.
     */
    private var strategy: ChunkFeedStrategy = plainStrategy()

    /**
     * Set only while feedBatch runs, so a second call returns 0 instead of feeding twice.
     */
    private var feeding = false
    private var endReached = false
    /**
     * Once true, decideFlush stops choosing EndTail, so endInput is sent at most once per start.
     */
    private var inputEnded = false
    /**
     * The last logged skip and no-feed reasons, kept so that repeated identical decisions log only
     * once.
     */
    private var skipReason: String? = null
    private var noFeedReason: String? = null
    /**
     * Last critical-underrun state that was logged, as "ready|pending|queued".
     */
    private var lastFlushSignature: String? = null

    private sealed interface StrategyResult {
        data class Success(val strategy: ChunkFeedStrategy) : StrategyResult
        data class Failure(val message: String) : StrategyResult
    }

    /**
     * Logs only when the reason changes. A run of watermark_ok events logs once, until
     * noFeedReason is cleared by a feeding event or by clearFeedState.
     */
    private fun logNoFeed(reason: String, detail: String) {
        if (noFeedReason == reason) return
        noFeedReason = reason
        ReaderLogger.debug(TAG, "FEED_DECISION no_feed reason=$reason $detail")
    }

    /**
     * EndTail ends the session's input, while the other two only flush the pending text.
     */
    private enum class FlushAction {
        BootstrapOrTail,
        CriticalUnderrun,
        EndTail
    }

    /**
     * A null event is dropped. Otherwise feeding happens only when both limits leave room:
     * ready=200_000 with queued=1 feeds, but ready=350_000 or queued=2 does not. The work is
     * launched and serialized by the mutex, so this returns before any feeding happens.
     */
    fun onPlaybackBufferChanged(event: ChunkPlaybackBufferEvent?) {
        if (event == null) {
            ReaderLogger.warn(TAG, "FEED_DECISION ignored, reason=nullEvent")
            return
        }
        coroutineScope.launch {
            mutex.withLock {
                if (event.readyFutureDurationMs >= minReadyFutureDurationMs) {
                    logNoFeed("watermark_ok", "ready=${event.readyFutureDurationMs}")
                    return@launch
                }
                if (event.queuedChunkCount >= maxQueuedChunkCount) {
                    logNoFeed(
                        reason = "queued_chunk_limit",
                        detail = "queuedChunks=${event.queuedChunkCount}, limit=$maxQueuedChunkCount"
                    )
                    return@launch
                }
                // Clearing this lets the next no-feed decision be logged again.
                noFeedReason = null

                if (!textReader.reachedEnd) {
                    val appended = feedBatch(
                        reason = "watermark",
                        initialText = "",
                        initialUtterance = null
                    )
                    // The snapshot is taken after feeding so that decideFlush sees the text just
                    // appended, not the older event values.
                    val snapshot = strategy.bufferSnapshot()
                    val action = decideFlush(reason = "watermark", snapshot = snapshot)
                    if (action == null && appended > 0) {
                        ReaderLogger.debug(
                            TAG,
                            "FEED_DECISION append_only ready=${snapshot.readyFutureDurationMs}, " +
                                "pending=${snapshot.pendingTextLength}, queuedChunks=${snapshot.queuedChunkCount}, " +
                                "appended=$appended"
                        )
                    }
                    applyFlush(action, snapshot)
                } else {
                    if (!endReached) {
                        endReached = true
                        ReaderLogger.debug(
                            TAG,
                            "FEED_DECISION end_reached ready=${event.readyFutureDurationMs}"
                        )
                    }
                    // The first call after the end returns EndTail. Later events can still trigger
                    // a CriticalUnderrun flush or nothing.
                    flushForReason("end_reached")
                }
            }
        }
    }

    private fun flushForReason(reason: String) {
        val snapshot = strategy.bufferSnapshot()
        applyFlush(decideFlush(reason, snapshot), snapshot)
    }

    /**
     * Delegates to the current strategy, which decides what to resend from coveredTextEnd. A null
     * result is logged and returned unchanged, and the mutex is not taken here.
     */
    fun rebuildBatch(
        originalBatch: TextSource,
        coveredTextEnd: Int,
        retryCount: Int
    ): ChunkRequest? {
        ReaderLogger.debug(
            TAG,
            "SSML_RETRY rebuild batchId=${originalBatch.id}, coveredTextEnd=$coveredTextEnd, retry=$retryCount"
        )
        val request = strategy.buildRetryBatch(originalBatch, coveredTextEnd, retryCount)
        if (request == null) {
            ReaderLogger.warn(
                TAG,
                "SSML_RETRY rebuild result=null, batchId=${originalBatch.id}, " +
                    "coveredTextEnd=$coveredTextEnd, retry=$retryCount"
            )
        } else {
            ReaderLogger.debug(
                TAG,
                "SSML_RETRY rebuild success, batchId=${originalBatch.id}, " +
                    "coveredTextEnd=$coveredTextEnd, retry=$retryCount, " +
                    "plainLen=${request.endpoint.length}, transportLen=${request.payload.length}"
            )
        }
        return request
    }

    /**
     * Repositions with seekForFeeding, which keeps the existing utterance mappings, and passes no
     * prepared callback.
     */
    fun restartFrom(locator: Locator) {
        startFrom(
            locator = locator,
            keepUtteranceMappings = true,
            onPlaybackPrepared = null
        )
    }

    /**
     * Behaves the same as startFromPrepared with a required locator.
     */
    fun seekTo(
        locator: Locator,
        onPlaybackPrepared: (() -> Unit)? = null
    ) {
        startFromPrepared(
            locator = locator,
            onPlaybackPrepared = onPlaybackPrepared
        )
    }

    /**
     * A null locator starts from the content session's current position. seek is used, so the
     * utterance mappings are not kept.
     */
    fun startFromPrepared(
        locator: Locator?,
        onPlaybackPrepared: (() -> Unit)? = null
    ) {
        startFrom(
            locator = locator,
            keepUtteranceMappings = false,
            onPlaybackPrepared = onPlaybackPrepared
        )
    }

    /**
     * Runs inline under the mutex. It returns false without resetting any state when there is no
     * current utterance. Otherwise it keeps the current strategy, feeds from that utterance,
     * flushes unconditionally, and then lets decideFlush add an end or underrun action.
     */
    suspend fun continueFromBoundary(
        locator: Locator?
    ): Boolean = mutex.withLock {
        locator?.let { contentSession.seekForFeeding(it) }
        val utterance = contentSession.getCurrentUtterance() ?: return@withLock false
        textReader.reachedEnd = false
        inputEnded = false
        clearFeedState()
        feedBatch(
            reason = "loop_expanded",
            initialText = "",
            initialUtterance = utterance
        )
        // Pushes the newly fed text whatever the buffer snapshot says, because the non-start
        // reason keeps decideFlush from choosing BootstrapOrTail.
        ChunkSessionProxy.flush()
        flushForReason("loop_expanded")
        true
    }

    /**
     * Launches and returns at once. Failures reach onStartFailed, except CancellationException,
     * which is rethrown so that cancelling the scope is not reported as a failed start.
     */
    private fun startFrom(
        locator: Locator?,
        keepUtteranceMappings: Boolean,
        onPlaybackPrepared: (() -> Unit)?
    ) {
        coroutineScope.launch {
            mutex.withLock {
                runCatching {
                    // Cleared explicitly because clearFeedState does not touch feeding, reachedEnd
                    // or inputEnded.
                    feeding = false
                    textReader.reachedEnd = false
                    inputEnded = false
                    clearFeedState()

                    if (locator != null) {
                        if (keepUtteranceMappings) {
                            contentSession.seekForFeeding(locator)
                        } else {
                            contentSession.seek(locator)
                        }
                    }

                    val utterance = contentSession.getCurrentUtterance()
                    if (utterance == null) {
                        ReaderLogger.warn(TAG, "FEED_DECISION content_exhausted, reason=noCurrentUtterance")
                        onContentExhausted()
                        return@runCatching
                    }

                    // A new strategy is resolved on every start, so an SSML start builds a fresh
                    // SSML strategy each time.
                    when (val result = createStrategy()) {
                        is StrategyResult.Success -> {
                            strategy = result.strategy
                            val feedResult = strategy.startFeed(utterance)
                            // Runs after startFeed and before the follow-up batch, even when no
                            // follow-up feed is requested.
                            onPlaybackPrepared?.invoke()
                            feedResult.takeIf { it.shouldFeedAfterStart }?.let {
                                feedBatch(
                                    reason = "start",
                                    initialText = it.feedSeedText,
                                    initialUtterance = null
                                )
                            }
                            // The "start" reason lets decideFlush pick BootstrapOrTail when text
                            // is pending but nothing is queued or processing.
                            flushForReason("start")
                        }
                        is StrategyResult.Failure -> {
                            ReaderLogger.warn(TAG, "FEED_DECISION start failed, reason=${result.message}")
                            onStartFailed(result.message)
                        }
                    }
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    ReaderLogger.error(TAG, "FEED_DECISION start exception: ${error.message}", error)
                    onStartFailed(error.message ?: "chunk feed start failed")
                }
            }
        }
    }

    /**
     * Resets only logging and end-notice state. Callers reset reachedEnd, inputEnded and feeding
     * themselves.
     */
    private fun clearFeedState() {
        noFeedReason = null
        skipReason = null
        endReached = false
        lastFlushSignature = null
    }

    /**
     * Order matters, so an unsent end always wins. For example, start with nothing queued and
     * pending=120 gives BootstrapOrTail. Ready=20_000 with nothing queued and pending=500 gives
     * CriticalUnderrun. Ready=40_000 gives null.
     */
    private fun decideFlush(
        reason: String,
        snapshot: ChunkPlaybackBufferEvent
    ): FlushAction? = when {
        textReader.reachedEnd && !inputEnded -> FlushAction.EndTail
        reason == "start" && !snapshot.hasQueuedOrProcessingChunk && snapshot.pendingTextLength > 0 ->
            FlushAction.BootstrapOrTail
        snapshot.readyFutureDurationMs < criticalReadyFutureDurationMs &&
            !snapshot.hasQueuedOrProcessingChunk &&
            snapshot.pendingTextLength > 0 -> FlushAction.CriticalUnderrun
        else -> null
    }

    /**
     * Sets inputEnded before calling endInput, so a later decision will not choose EndTail again.
     */
    private fun applyFlush(action: FlushAction?, snapshot: ChunkPlaybackBufferEvent) {
        when (action) {
            FlushAction.EndTail -> {
                inputEnded = true
                ReaderLogger.warn(
                    TAG,
                    "FEED_DECISION input_ended pending=${snapshot.pendingTextLength}"
                )
                ChunkSessionProxy.endInput()
            }
            FlushAction.BootstrapOrTail -> {
                ReaderLogger.warn(
                    TAG,
                    "FEED_DECISION flush reason=bootstrap_or_tail pending=${snapshot.pendingTextLength}"
                )
                ChunkSessionProxy.flush()
            }
            FlushAction.CriticalUnderrun -> {
                // For example "20000|500|0". It only stops duplicate log lines, and the flush
                // below is still sent on every underrun.
                val signature = "${snapshot.readyFutureDurationMs}|${snapshot.pendingTextLength}|${snapshot.queuedChunkCount}"
                if (lastFlushSignature != signature) {
                    lastFlushSignature = signature
                    ReaderLogger.warn(
                        TAG,
                        "FEED_DECISION flush reason=critical_underrun " +
                        "ready=${snapshot.readyFutureDurationMs}, " +
                        "pending=${snapshot.pendingTextLength}, queuedChunks=${snapshot.queuedChunkCount}"
                    )
                }
                ChunkSessionProxy.flush()
            }
            null -> Unit
        }
    }

    /**
     * PLAIN mode always returns the shared plain strategy. Other modes succeed only when the
     * resolver yields an SSML context; otherwise the failure message comes from
     * describeUnavailable, which is given whether a non-blank book id exists.
     */
    private suspend fun createStrategy(): StrategyResult {
        ReaderLogger.debug(
            TAG,
            "STRATEGY_DECISION resolving strategy for feedMode=$feedMode, " +
                "bookId=${bookId ?: "null"}, language=$language"
        )
        if (feedMode == ChunkFeedMode.PLAIN) {
            return StrategyResult.Success(plainStrategy())
        }
        return when (val resolveResult = ssmlModeResolver.resolve(bookId, language)) {
            is SsmlContextResolveResult.Success ->
                StrategyResult.Success(
                    SsmlChunkTextFeedStrategy(
                        publication = publication,
                        contentSession = contentSession,
                        multiRoleRepository = multiRoleRepository,
                        ssmlContext = resolveResult.context,
                        plainFallback = plainStrategy(),
                        feedState = textReader,
                        loggerTag = TAG,
                        runtimeConfig = runtimeConfig
                    )
                )
            is SsmlContextResolveResult.Failure ->
                StrategyResult.Failure(
                    resolveResult.describeUnavailable(
                        feedMode = feedMode,
                        hasBookId = !bookId.isNullOrBlank(),
                        language = language
                    )
                )
        }
    }

    /**
     * Returns the number of appended items, or 0 when a feed is already running. The finally block
     * clears feeding even if the strategy throws.
     */
    private suspend fun feedBatch(
        reason: String,
        initialText: String,
        initialUtterance: ExtractedUtterance?
    ): Int {
        if (feeding) {
            if (skipReason != reason) {
                skipReason = reason
                ReaderLogger.debug(
                    TAG,
                    "FEED_DECISION skip reason=already_feeding source=$reason"
                )
            }
            return 0
        }
        skipReason = null
        feeding = true
        try {
            val wasEndReached = textReader.reachedEnd
            val batch = strategy.feedBatch(
                reason = reason,
                initialText = initialText,
                initialUtterance = initialUtterance
            )
            // Logs when text was appended or when this batch is the one that first reached the
            // end. An empty batch at an already reached end stays silent.
            if (batch.appended > 0 || (!wasEndReached && textReader.reachedEnd)) {
                ReaderLogger.debug(
                    TAG,
                    "FEED_DECISION feed_done source=$reason appended=${batch.appended} " +
                        "chars=${batch.chars} words=${batch.words} reachedEnd=${textReader.reachedEnd}"
                )
            }
            return batch.appended
        } finally {
            feeding = false
        }
    }

    companion object {
        private const val TAG = "ChunkTextFeedController"
    }
}

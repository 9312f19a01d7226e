/*
 * Drives chunked text-to-speech through the SDK session proxy and turns its callbacks into three
 * observable flows: playback state, current locator and word highlight. Text reaches the SDK
 * through ChunkTextFeedController: the proxy asks the registered ChunkRequestFactory for batches,
 * and rebuildBatch builds them. Every start, seek, restart, release, stop, navigation and loop
 * restart bumps navigationId, so navigation results that arrive late are dropped. Packet-start
 * events are checked against the loop bounds; reaching a boundary restarts the session at the loop
 * start. While that runs, loopRestartInFlight mutes the old session's callbacks. A terminal
 * failure records its message so later stop or finish callbacks cannot replace Failed with Idle.
 */
package com.solviria.app.reader.tts.chunk

import android.content.Context
import callback.ChunkSessionCallback
import com.zenvivo.customSynthesize.library.bean.Utterance
import com.zenvivo.customSynthesize.library.bean.VoiceBean
import com.zenvivo.customSynthesize.library.chunk.ChunkMeta
import com.zenvivo.customSynthesize.library.chunk.ChunkPacketStartEvent
import com.zenvivo.customSynthesize.library.chunk.ChunkPlaybackBufferEvent
import com.zenvivo.customSynthesize.library.chunk.ChunkRequestFactory
import com.zenvivo.customSynthesize.library.chunk.PacketNavigationListener
import com.zenvivo.customSynthesize.library.chunk.PacketNavigationResult
import com.zenvivo.customSynthesize.library.middleware.ChunkSessionProxy
import com.solviria.app.reader.Reader
import com.solviria.app.reader.tts.ReaderTtsEndpointHelper
import com.solviria.app.reader.tts.ReaderTtsPosition
import com.solviria.app.reader.tts.TtsLoopPlaybackBounds
import com.solviria.app.reader.tts.TtsSdkConfigurator
import com.solviria.app.reader.tts.isSameLocator
import com.solviria.app.reader.tts.chunk.feed.ChunkFeedMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import app.log.ReaderLogger
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import java.util.concurrent.atomic.AtomicLong

/**
 * The SDK reports back through the ChunkSessionCallback methods below; public methods change the
 * proxy session and the feed controller, while state and locator updates come from both paths.
 */
class ChunkSdkPlaybackController(
    private val context: Context,
    private val publication: Publication,
    private val contentSession: ChunkContentSession,
    coroutineScope: CoroutineScope,
    private val bookId: String?,
    private val language: String,
    private val feedMode: ChunkFeedMode,
    private val runtimeConfig: ChunkTtsRuntimeConfig,
    private val onContentExhausted: () -> Unit,
    private val voiceBean: VoiceBean = VoiceBean()
) : ChunkSessionCallback {
    /**
     * Mirrors the SDK's PacketNavigationResult one to one, plus SDK_NOT_SUPPORTED, which navigate
     * produces only when the proxy's navigation call throws.
     */
    enum class ChunkPacketNavigationResult {
        PLAYING,
        WAITING_NEXT_PACKET,
        WAITING_PREVIOUS_PACKET,
        NEED_NEXT_CONTENT,
        NEED_PREVIOUS_CONTENT,
        NO_ACTIVE_PACKET,
        SDK_NOT_SUPPORTED,
        ERROR
    }

    /**
     * Failed carries the message shown to observers; the SDK callbacks and the public methods both
     * write these states into the state flow.
     */
    sealed class PlaybackState {
        data object Idle : PlaybackState()
        data object Buffering : PlaybackState()
        data object Playing : PlaybackState()
        data object Paused : PlaybackState()
        data class Failed(val message: String) : PlaybackState()
    }

    /**
     * The feed controller's start-failure and exhausted-content callbacks land in
     * onFeedStartFailed and onContentExhaustedBeforeStart.
     */
    private val textFeedController = ChunkTextFeedController(
        publication = publication,
        contentSession = contentSession,
        coroutineScope = coroutineScope,
        bookId = bookId,
        language = language,
        multiRoleRepository = Reader.multiRoleRepositoryProvider?.invoke(),
        feedMode = feedMode,
        runtimeConfig = runtimeConfig,
        onStartFailed = ::onFeedStartFailed,
        onContentExhausted = ::onContentExhaustedBeforeStart
    )
    private val highlightMapper = ChunkHighlightMapper(contentSession)
    private val loopBounds = LoopPlaybackController()
    private val state = MutableStateFlow<PlaybackState>(PlaybackState.Idle)
    private val playingLocator = MutableStateFlow<Locator?>(null)
    private val currentHighlight = MutableStateFlow<ChunkHighlightMapper.MappedHighlight?>(null)
    /**
     * The proxy calls this with a request, a start value and a session id, and every call is
     * delegated to the feed controller to build the text batch.
     */
    private val sessionCallback = ChunkRequestFactory { request, start, sessionId ->
        textFeedController.rebuildBatch(request, start, sessionId)
    }
    /**
     * Generation counter: navigate captures its value, and a result is applied only if no later
     * operation has incremented it in the meantime.
     */
    private val navigationId = AtomicLong()
    /**
     * Set only by handleTerminalChunkFailure; start, seekTo, restart, release and the loop restart
     * clear it again.
     */
    @Volatile
    private var terminalErrorMessage: String? = null
    /**
     * Set only by stop(). While true, start, stop and finish callbacks force Paused, and buffering
     * callbacks and buffer changes are ignored; start, seekTo, restart, release and the loop
     * restart clear it.
     */
    @Volatile
    private var isStopped = false
    // Set while a loop restart is in progress; stop/finish events of the old session are ignored meanwhile.
    @Volatile
    private var loopRestartInFlight = false

    val playbackStateFlow: kotlinx.coroutines.flow.StateFlow<PlaybackState> = state

    val currentLocatorFlow: kotlinx.coroutines.flow.StateFlow<Locator?> = playingLocator

    val currentHighlightFlow: kotlinx.coroutines.flow.StateFlow<ChunkHighlightMapper.MappedHighlight?> = currentHighlight

    /**
     * Registers listener, request factory and position provider before starting the session, so
     * the new session already has them. Then it reports Buffering until the SDK signals playback,
     * and asks the feed to begin at the prepared locator.
     */
    fun start(locator: Locator?) {
        navigationId.incrementAndGet()
        terminalErrorMessage = null
        isStopped = false
        loopRestartInFlight = false
        clearCurrentHighlight()
        ChunkSessionProxy.setListener(this)
        ChunkSessionProxy.setChunkRequestFactory(sessionCallback)
        ChunkSessionProxy.setPositionProvider { ReaderTtsPosition.get() }
        ChunkSessionProxy.start(context, voiceBean)
        state.value = PlaybackState.Buffering
        textFeedController.startFromPrepared(locator)
    }

    /**
     * Clearing the bounds also drops loopRestartInFlight, so the stop, finish, pause and
     * buffering-end callbacks it mutes take effect again.
     */
    fun setLoopPlaybackBounds(bounds: TtsLoopPlaybackBounds?) {
        loopBounds.setBounds(bounds)
        if (bounds == null) {
            loopRestartInFlight = false
        }
    }

    /**
     * Returns whatever the feed controller reports; this class adds no state change of its own
     * here.
     */
    suspend fun continueFromBoundaryIfNeeded(locator: Locator?): Boolean {
        return textFeedController.continueFromBoundary(locator)
    }

    fun pause() {
        ChunkSessionProxy.pauseSpeaking()
        // Paused is set at once rather than waiting for onSpeakPause, which sets the same state
        // anyway.
        state.value = PlaybackState.Paused
    }

    fun flushSession() {
        ChunkSessionProxy.resume()
    }

    fun skipNext(onResult: (ChunkPacketNavigationResult) -> Unit): Boolean = navigate(true, onResult)

    fun skipPrevious(onResult: (ChunkPacketNavigationResult) -> Unit): Boolean = navigate(false, onResult)

    /**
     * Unlike restart, this keeps the current SDK session and leaves loopRestartInFlight as it is;
     * only the feed is repositioned. The navigationId bump drops any pending skip result.
     */
    fun seekTo(locator: Locator) {
        navigationId.incrementAndGet()
        terminalErrorMessage = null
        isStopped = false
        clearCurrentHighlight()
        state.value = PlaybackState.Buffering
        textFeedController.seekTo(locator)
    }

    /**
     * Same registration and start order as start(), but the running session is stopped first and
     * the feed restarts from the given locator instead of the prepared one.
     */
    fun restart(locator: Locator) {
        navigationId.incrementAndGet()
        terminalErrorMessage = null
        isStopped = false
        loopRestartInFlight = false
        clearCurrentHighlight()
        ChunkSessionProxy.stop()
        ChunkSessionProxy.setListener(this)
        ChunkSessionProxy.setChunkRequestFactory(sessionCallback)
        ChunkSessionProxy.setPositionProvider { ReaderTtsPosition.get() }
        ChunkSessionProxy.start(context, voiceBean)
        state.value = PlaybackState.Buffering
        textFeedController.restartFrom(locator)
    }

    fun setAudioFocusVolumeMultiplier(volumeMultiplier: Float) {
        // Negative values are clamped to zero, for example -0.5 becomes 0 while 0.8 passes
        // unchanged; the log line keeps both values.
        val clampedMultiplier = volumeMultiplier.coerceAtLeast(0f)
        ChunkSessionProxy.setSpeed(clampedMultiplier)
        ReaderLogger.debug(
            "ChunkSdkPlaybackController",
            "setAudioFocusVolumeMultiplier multiplier=$volumeMultiplier, appliedMultiplier=$clampedMultiplier"
        )
    }

    /**
     * Full reset back to Idle: the request factory is detached before the session stops, the
     * playing locator is cleared, and the endpoint helper is told chunk playback ended.
     */
    fun release() {
        navigationId.incrementAndGet()
        terminalErrorMessage = null
        isStopped = false
        loopRestartInFlight = false
        playingLocator.value = null
        clearCurrentHighlight()
        ChunkSessionProxy.setChunkRequestFactory(null)
        ChunkSessionProxy.stop()
        ReaderTtsEndpointHelper.endChunkPlayback()
        state.value = PlaybackState.Idle
    }

    /**
     * Stops the SDK session and reports Paused; the listener stays registered.
     */
    fun stop() {
        // Set before the proxy is stopped so that any stop or finish callback the stop triggers
        // maps to Paused instead of Idle.
        isStopped = true
        navigationId.incrementAndGet()
        clearCurrentHighlight()
        ChunkSessionProxy.stop()
        ReaderTtsEndpointHelper.endChunkPlayback()
        state.value = PlaybackState.Paused
    }

    override fun onSpeakStart(utteranceId: String?) {
        // Precedence: an explicit stop wins, then an in-flight loop restart, then the proxy check
        // below.
        if (isStopped) {
            state.value = PlaybackState.Paused
            return
        }
        // Starts from the old session during a loop restart show as Buffering until the packet at
        // the loop target arrives in onChunkPacketStart.
        if (loopRestartInFlight) {
            state.value = PlaybackState.Buffering
            return
        }
        // The SDK may still report a start while it is paused; keep the paused state.
        if (ChunkSessionProxy.isSpeaking()) {
            ReaderLogger.debug(
                "ChunkSdkPlaybackController",
                "ignore onSpeakStart while SDK is paused, utteranceId=$utteranceId"
            )
            return
        }
        state.value = PlaybackState.Playing
    }

    override fun onSpeakBufferingStart() {
        ReaderLogger.debug("ChunkSdkPlaybackController", "onSpeakBufferingStart")
        if (isStopped) {
            return
        }
        // A user pause survives rebuffering; any other state, including Failed, becomes Buffering.
        if (state.value != PlaybackState.Paused) {
            state.value = PlaybackState.Buffering
        }
    }

    override fun onSpeakBufferingEnd() {
        ReaderLogger.debug("ChunkSdkPlaybackController", "onSpeakBufferingEnd")
        if (isStopped || loopRestartInFlight) {
            return
        }
        // Only Buffering advances to Playing, so Paused, Idle and Failed stay put when buffering
        // ends.
        if (state.value == PlaybackState.Buffering) {
            state.value = PlaybackState.Playing
        }
    }

    override fun onSpeakPause() {
        if (loopRestartInFlight) {
            return
        }
        state.value = PlaybackState.Paused
    }

    override fun onSpeakResume() {
        // During a loop restart a resume is shown as Buffering, because the loop target has not
        // started yet.
        state.value = if (loopRestartInFlight) PlaybackState.Buffering else PlaybackState.Playing
    }

    override fun onSpeakFinish() {
        // An explicit stop outranks a recorded failure: after stop() a finish shows Paused even if
        // a failure was recorded.
        if (isStopped) {
            state.value = PlaybackState.Paused
            return
        }
        if (loopRestartInFlight) {
            return
        }
        if (terminalErrorMessage != null) {
            ReaderLogger.debug("ChunkSdkPlaybackController", "ignore onSpeakFinish after terminal failure")
            return
        }
        state.value = PlaybackState.Idle
    }

    override fun onSpeakStop() {
        // Same precedence as onSpeakFinish: stopped, then loop restart, then terminal failure,
        // otherwise Idle.
        if (isStopped) {
            state.value = PlaybackState.Paused
            return
        }
        if (loopRestartInFlight) {
            return
        }
        if (terminalErrorMessage != null) {
            ReaderLogger.debug("ChunkSdkPlaybackController", "ignore onSpeakStop after terminal failure")
            return
        }
        state.value = PlaybackState.Idle
    }

    override fun onChunkAudioFileReady(filePath: String?) {
    }

    override fun onChunkPacketStart(event: ChunkPacketStartEvent) {
        // The previous highlight is cleared on every packet start, even when the unit cannot be
        // found.
        currentHighlight.value = null
        val utterance = contentSession.findUtterance(event.unitId)
        if (utterance == null) {
            ReaderLogger.warn(
                "ChunkSdkPlaybackController",
                "HIGHLIGHT_MISS stage=packet_start unitId=${event.unitId}"
            )
        }
        // Without a matching utterance there is no locator, so state, locator and loop handling
        // are all skipped.
        val locator = utterance?.locator ?: return
        val boundaryDecision = loopBounds.onLocatorChanged(locator)
        // The loop controller decides per packet: None plays normally, Continue swallows the
        // packet, and Reached triggers restartLoopPlayback from its start locator.
        when (boundaryDecision) {
            LoopBoundaryState.None -> {
                if (loopRestartInFlight) {
                    val targetLocator = loopBounds.currentLocator
                    // The restart counts as finished only when this packet's locator matches the
                    // loop's current locator; any other packet leaves the flag set.
                    if (targetLocator != null && isSameLocator(locator, targetLocator)) {
                        loopRestartInFlight = false
                        if (!ChunkSessionProxy.isSpeaking()) {
                            state.value = PlaybackState.Playing
                        }
                    }
                }
                // Runs for every None decision, including packets that arrive while a restart is
                // still in flight.
                playingLocator.value = locator
            }

            LoopBoundaryState.Continue -> {
                // Continue neither moves the playing locator nor sets a highlight.
                ReaderLogger.debug(
                    "ChunkSdkPlaybackController",
                    "suppress packet while loop restart is in flight unitId=${event.unitId}"
                )
            }

            is LoopBoundaryState.Reached ->
                restartLoopPlayback(boundaryDecision.startLocator, event.unitId)
        }
    }

    override fun onChunkPlaybackBufferChanged(event: ChunkPlaybackBufferEvent) {
        if (isStopped) {
            return
        }
        // Buffer changes reach the feed only while not stopped.
        textFeedController.onPlaybackBufferChanged(event)
    }

    override fun onChunkTokenReceived(event: ChunkMeta) {
        // PlayerController builds ChunkMeta(unitId, start, end, text, packetId, positionMs): the
        // unit id is read through getPacketId() and the packet id through getVoiceName().
        val utterance = contentSession.findUtterance(event.packetId)
        if (utterance == null) {
            ReaderLogger.warn(
                "ChunkSdkPlaybackController",
                "HIGHLIGHT_MISS stage=token unitId=${event.packetId}, packetId=${event.voiceName}, range=${event.startIndex}-${event.endIndex}"
            )
        }
        val locator = utterance?.locator
        // Tokens whose locator lies outside the loop bounds change neither the locator nor the
        // highlight.
        if (locator != null && loopBounds.isOutsideLoopBounds(locator)) {
            ReaderLogger.debug(
                "ChunkSdkPlaybackController",
                "suppress highlight while loop restart is in flight unitId=${event.packetId}"
            )
            return
        }
        // A token with no known utterance still produces a highlight but keeps the last playing
        // locator.
        locator?.let { playingLocator.value = it }
        currentHighlight.value = highlightMapper.mapEventToHighlight(event)
    }

    override fun onSpeakError(code: Int, msg: String?, processingUtterance: Utterance?) {
        // A null SDK message becomes an empty string, so the state becomes Failed with an empty
        // message.
        handleTerminalChunkFailure(source = "onError", message = msg.orEmpty())
    }

    override fun onChunkFailed(chunkId: String, code: Int, msg: String) {
        handleTerminalChunkFailure(source = "onChunkFailed", message = msg)
    }

    override fun onChunkCycleFailed(failureId: Long, chunkId: String, code: Int, message: String) {
        ReaderLogger.warn(
            "ChunkSdkPlaybackController",
            "chunk cycle failed failureId=$failureId, chunkId=$chunkId, code=$code, message=$message"
        )
        // A null report means the failure is not retried and the cycle is aborted; otherwise the
        // endpoint is updated before the retry is attempted.
        val failure = ReaderTtsEndpointHelper.reportFailure(code, message)
        if (failure == null) {
            ChunkSessionProxy.abortExternal(failureId)
            return
        }
        TtsSdkConfigurator.updateEndpoint(failure)
        // A rejected retry falls back to abort, so each failureId ends in either a retry or an
        // abort.
        if (!ChunkSessionProxy.retryExternal(failureId)) {
            ReaderLogger.warn("ChunkSdkPlaybackController", "retryFailedChunk rejected failureId=$failureId")
            ChunkSessionProxy.abortExternal(failureId)
        }
    }

    override fun onChunkTransportReady(chunkId: String) {
        // A ready transport only tells the endpoint helper that its probe succeeded; playback
        // state is untouched.
        ReaderTtsEndpointHelper.markProbeSucceeded()
    }

    private fun mapNavigationResult(result: PacketNavigationResult): ChunkPacketNavigationResult {
        // Exhaustive over the SDK enum; SDK_NOT_SUPPORTED has no SDK counterpart and never comes
        // out of this mapping.
        return when (result) {
            PacketNavigationResult.PLAYING -> ChunkPacketNavigationResult.PLAYING
            PacketNavigationResult.WAITING_NEXT_PACKET -> ChunkPacketNavigationResult.WAITING_NEXT_PACKET
            PacketNavigationResult.WAITING_PREVIOUS_PACKET -> ChunkPacketNavigationResult.WAITING_PREVIOUS_PACKET
            PacketNavigationResult.NEED_NEXT_CONTENT -> ChunkPacketNavigationResult.NEED_NEXT_CONTENT
            PacketNavigationResult.NEED_PREVIOUS_CONTENT -> ChunkPacketNavigationResult.NEED_PREVIOUS_CONTENT
            PacketNavigationResult.NO_ACTIVE_PACKET -> ChunkPacketNavigationResult.NO_ACTIVE_PACKET
            PacketNavigationResult.ERROR -> ChunkPacketNavigationResult.ERROR
        }
    }

    private fun applyNavigationResult(result: ChunkPacketNavigationResult) {
        when (result) {
            ChunkPacketNavigationResult.PLAYING -> state.value = PlaybackState.Playing
            ChunkPacketNavigationResult.WAITING_NEXT_PACKET,
            ChunkPacketNavigationResult.WAITING_PREVIOUS_PACKET -> state.value = PlaybackState.Buffering

            // These results leave the Buffering state that navigate set beforehand; the caller's
            // onResult decides what follows, such as loading more content.
            ChunkPacketNavigationResult.NEED_NEXT_CONTENT,
            ChunkPacketNavigationResult.NEED_PREVIOUS_CONTENT,
            ChunkPacketNavigationResult.NO_ACTIVE_PACKET,
            ChunkPacketNavigationResult.SDK_NOT_SUPPORTED -> Unit

            ChunkPacketNavigationResult.ERROR -> state.value = PlaybackState.Failed("chunk navigation failed")
        }
    }

    private fun clearCurrentHighlight() {
        currentHighlight.value = null
    }

    private fun navigate(
        isNext: Boolean,
        onResult: (ChunkPacketNavigationResult) -> Unit
    ): Boolean {
        // Example: skipNext captures 5; if a seekTo bumps the counter to 6 before the callback
        // fires, the result is logged and dropped, and onResult is never called.
        val navId = navigationId.incrementAndGet()
        clearCurrentHighlight()
        state.value = PlaybackState.Buffering
        val callback = PacketNavigationListener { rawResult ->
            val mappedResult = rawResult?.let(::mapNavigationResult) ?: ChunkPacketNavigationResult.ERROR
            if (navId != navigationId.get()) {
                ReaderLogger.debug(
                    "ChunkSdkPlaybackController",
                    "navigation result ignored navId=$navId latest=${navigationId.get()} result=$mappedResult"
                )
                return@PacketNavigationListener
            }
            applyNavigationResult(mappedResult)
            onResult(mappedResult)
        }
        // Returns true only when the proxy call did not throw. The result itself can arrive later,
        // through the listener.
        return runCatching {
            if (isNext) {
                ChunkSessionProxy.playNextUnit(callback)
            } else {
                ChunkSessionProxy.playPreviousUnit(callback)
            }
        }.onFailure { throwable ->
            ReaderLogger.warn(
                "ChunkSdkPlaybackController",
                "navigation request failed isNext=$isNext, error=${throwable.message}"
            )
            // When the call throws, the fallback result is applied and reported at once, on the
            // calling thread, and the method returns false.
            val mappedResult = ChunkPacketNavigationResult.SDK_NOT_SUPPORTED
            applyNavigationResult(mappedResult)
            onResult(mappedResult)
        }.isSuccess
    }

    private fun restartLoopPlayback(
        startLocator: Locator,
        boundaryUnitId: String
    ) {
        // Capture current logical playback intent before we mutate state.
        val wasPlaying = state.value != PlaybackState.Paused
        // Raised before the old session is stopped, so the stop and finish callbacks that stop
        // produces are ignored instead of turning into Idle.
        loopRestartInFlight = true
        navigationId.incrementAndGet()
        terminalErrorMessage = null
        isStopped = false
        clearCurrentHighlight()
        ReaderLogger.debug(
            "ChunkSdkPlaybackController",
            "loop boundary intercepted boundaryUnitId=$boundaryUnitId, start=${startLocator.toJSON()}"
        )
        ChunkSessionProxy.stop()
        ChunkSessionProxy.setListener(this)
        ChunkSessionProxy.setChunkRequestFactory(sessionCallback)
        ChunkSessionProxy.setPositionProvider { ReaderTtsPosition.get() }
        ChunkSessionProxy.start(context, voiceBean)
        // The shown state follows the captured intent until the loop target packet clears the
        // restart flag.
        state.value = if (wasPlaying) PlaybackState.Buffering else PlaybackState.Paused
        textFeedController.seekTo(startLocator) {
            // Re-apply the pause if playback was paused before the restart.
            if (!wasPlaying) {
                ChunkSessionProxy.pauseSpeaking()
            }
        }
    }

    private fun onFeedStartFailed(message: String) {
        // The SDK session is stopped and the feed's message becomes the Failed state.
        ReaderLogger.warn("ChunkSdkPlaybackController", "feed start failed: $message")
        ChunkSessionProxy.stop()
        state.value = PlaybackState.Failed(message)
    }

    private fun onContentExhaustedBeforeStart() {
        ReaderLogger.info(
            "ChunkSdkPlaybackController",
            "content exhausted before first utterance, finish playback"
        )
        // The session is stopped and the state set to Idle before the owner's onContentExhausted
        // callback runs.
        ChunkSessionProxy.stop()
        state.value = PlaybackState.Idle
        onContentExhausted()
    }

    private fun handleTerminalChunkFailure(source: String, message: String) {
        // Clears the loop flag so the failure is not hidden behind a pending restart, and records
        // the message before stopping, so the stop and finish callbacks this stop causes leave
        // Failed in place.
        loopRestartInFlight = false
        terminalErrorMessage = message
        ReaderLogger.warn(
            "ChunkSdkPlaybackController",
            "terminal chunk failure source=$source, reset sdk session, message=$message"
        )
        ChunkSessionProxy.stop()
        ReaderTtsEndpointHelper.endChunkPlayback()
        state.value = PlaybackState.Failed(message)
    }
}

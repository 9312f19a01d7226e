/*
 * Drives chunked text-to-speech playback of a Readium publication and republishes it as
 * reader-facing state flows. `open` wraps a content session in a chapter bound and then a loop
 * bound, configures the synthesis SDK, creates a `ChunkSdkPlaybackController`, and collects its
 * state, locator and highlight flows into this session's flows. Alongside playback, the session
 * keeps a play intent, a started flag and a three-unit utterance window (previous/current/next)
 * that follows the position and backs previous/next navigation. `open` must run before pause,
 * resume, seek or navigation have any effect, because they need the controller it creates. `stop`
 * drops the controller until the next `open`, while `close` also cancels the scope and ends the
 * session for good.
 */
package com.solviria.app.reader.tts.chunk

import android.content.Context
import app.log.ReaderLogger
import app.playback.state.PlaybackState
import com.zenvivo.customSynthesize.library.bean.VoiceBean
import com.zenvivo.customSynthesize.library.synthesize.SpeakerEngine
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.tts.ReaderTtsEndpointHelper
import com.solviria.app.reader.tts.TtsError
import com.solviria.app.reader.tts.TtsLoopPlaybackBounds
import com.solviria.app.reader.tts.TtsSdkConfigurator
import com.solviria.app.reader.tts.TtsSessionLanguageResolver
import com.solviria.app.reader.tts.chunk.feed.ChunkFeedMode
import com.solviria.app.reader.tts.isFollowingLocatorOutOfBounds
import com.solviria.app.reader.tts.isSameLocator as isSameTtsLocator
import com.solviria.app.reader.tts.remotetts.TtsEngineError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.readium.navigator.media.tts.TtsUtteranceSource
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/**
 * Holds one playback run at a time; calling `open` again first tears down the previous controller
 * and collectors. When `contentSessionFactory` is absent or returns null for the locator, a
 * `ReadiumTtsContentSession` is opened on the publication instead. `onContentExhausted` is handed
 * to the controller, and `onChapterBoundaryCompleted` fires once a target-chapter stop completes;
 * `setChapterBoundaryCallback` can replace it.
 */
internal class ChunkTtsSession(
    private val context: Context,
    private val publication: Publication,
    private val bookId: String?,
    private val selectedVoice: VoiceItem?,
    private val feedMode: ChunkFeedMode,
    private val ssmlFallbackModelNumber: String?,
    private val runtimeConfig: ChunkTtsRuntimeConfig,
    private val playSpeed: Float,
    private val onContentExhausted: () -> Unit,
    initialStopAfterChapter: ChapterTarget? = null,
    initialLoopPlaybackBounds: TtsLoopPlaybackBounds? = null,
    private var onChapterBoundaryCompleted: (Locator) -> Unit = {},
    private val contentSessionFactory: (suspend (Locator?) -> ChunkContentSession?)? = null
) {
    // Every collector and window refresh is launched in this scope, which runs on the main
    // dispatcher, so the mutable fields below are written from that dispatcher.
    val scope: CoroutineScope = MainScope()
    // Session-level state exposed to the reader; it is derived from controller states in
    // `bindPlaybackController` and set directly by the navigation and stop paths.
    private val _playbackState = MutableStateFlow<PlaybackState>(PlaybackState.Paused)
    // Play intent, kept apart from the playback state. It can be true while the state is
    // `Loading`, and an `Idle` from the controller only counts as natural completion while it is
    // true.
    private val _isPlaying = MutableStateFlow(false)
    // Internal position, moved by every controller locator and every explicit navigation and
    // cleared on release; `_publishedLocator` is what `positionFlow` shows and survives release.
    private val _currentPosition = MutableStateFlow<Locator?>(null)
    private val _publishedLocator = MutableStateFlow<Locator?>(null)
    // Latest highlight from the controller; it is cleared on each explicit navigation so a stale
    // highlight is not shown at the new target.
    private val _navigationEvent = MutableStateFlow<ChunkHighlightMapper.MappedHighlight?>(null)
    // Carries errors built from `Failed` controller states; `receiveAsFlow` hands each error to
    // one collector only.
    private val eventChannel = Channel<TtsError>(Channel.BUFFERED)

    val playbackStateFlow: StateFlow<PlaybackState> = _playbackState
    val isPlayingFlow: StateFlow<Boolean> = _isPlaying
    /** The play intent (set on play/resume, cleared on pause/stop), as media3's playWhenReady. */
    val playWhenReadyFlow: StateFlow<Boolean> = _isPlaying
    val positionFlow: StateFlow<Locator?> = _publishedLocator
    val navigationEventFlow: StateFlow<ChunkHighlightMapper.MappedHighlight?> = _navigationEvent

    val eventFlow: Flow<TtsError> = eventChannel.receiveAsFlow()

    // Set to the same object as `loopSession`, the outermost wrapper; it supplies utterance
    // windows before the Readium fallback is used.
    private var contentSource: ChunkContentSession? = null
    private var loopSession: LoopBoundedContentSession? = null
    private var playbackController: ChunkSdkPlaybackController? = null
    private var playbackStateJob: Job? = null
    private var playbackLocatorJob: Job? = null
    private var playbackEventJob: Job? = null
    private var windowRefreshJob: Job? = null
    // Increased on each window refresh request and on release; a refresh stores its window only if
    // this value is unchanged when it finishes.
    private var windowGeneration: Long = 0
    // Non-null only when the current window was built from a Readium utterance source, which
    // sliding needs; windows supplied by the content session leave it null, so the next update
    // rebuilds.
    private var utteranceSource: TtsUtteranceSource? = null
    private var utteranceWindow: ChunkUtteranceWindow? = null
    // True once playback has been requested or the controller reports `Buffering`/`Playing`; reset
    // by `Idle`, `Failed` and release. It decides whether `resume` starts fresh or flushes, and
    // whether `seekIfActive` acts.
    private var hasStartedPlayback = false
    // Target and direction of a skip whose result was a wait for a packet; used to tell a repeated
    // press from a new target.
    private var pendingWaitingNavigation: PendingWaitingNavigation? = null
    // True while a skip requested from the paused state is in flight, so the controller states it
    // causes do not overwrite `Paused`.
    private var keepPausedNavigation = false

    // Chapter after which playback should stop; it is cleared the first time the boundary
    // completes, so the stop happens only once per target.
    private var stopAfterChapter: ChapterTarget? = initialStopAfterChapter
    private var chapterSession: ChapterBoundedContentSession? = null
    // Locator where the chapter stop happened, exposed through `sessionSnapshot` and cleared by
    // `retargetChapter`.
    private var stopLocator: Locator? = null

    // Builds a new snapshot on every read from the two chapter-stop fields.
    val sessionSnapshot: ChapterStopSessionSnapshot
        get() = ChapterStopSessionSnapshot(
            targetChapter = stopAfterChapter,
            pendingResumeLocator = stopLocator
        )

    // Kept even when no session is open, so the next `open` applies it to both the loop wrapper
    // and the controller.
    private var loopPlaybackBounds: TtsLoopPlaybackBounds? = initialLoopPlaybackBounds

    /**
     * 当前循环边界。
     */
    fun loopPlaybackBounds(): TtsLoopPlaybackBounds? = loopPlaybackBounds

    // Combined with loop bounds, this makes a natural completion restart the loop instead of
    // reporting `Completed`.
    private var detached: Boolean = false
    // Set while a detached loop restart is under way, so a repeated completion for the same run is
    // ignored.
    private var detachedLoopCompleted: Boolean = false

    // Each read asks the configurator for a default voice bean; it is read once, when the
    // controller is built.
    private val voiceBean: VoiceBean
        get() = TtsSdkConfigurator.createDefaultVoiceBean()

    // Reattaching clears the completed-loop marker, so the next natural completion is handled
    // normally.
    fun setDetached(value: Boolean) {
        detached = value
        if (!value) {
            detachedLoopCompleted = false
        }
    }

    /**
     * 重新锁定目标章节，并改写当前的 [ChapterBoundedContentSession]。
     * @return 改写前章节会话是否已有中断位置。
     */
    fun retargetChapter(targetChapter: ChapterTarget?, interruptedLoopBoundary: Locator?): Boolean {
        // Read before `retarget`, which may change the chapter session's interrupted locator, so
        // the return value describes the state before the call.
        val chapterChanged = chapterSession?.hasInterruptedLocator() == true
        stopAfterChapter = targetChapter
        stopLocator = null
        // Without an open session only the fields change; the next `open` builds its chapter
        // wrapper from the new target.
        chapterSession?.retarget(targetChapter, interruptedLoopBoundary)
        return chapterChanged
    }

    suspend fun open(initialLocator: Locator?, autoPlay: Boolean) {
        ReaderLogger.debug(TAG, "open autoPlay=$autoPlay, locator=${initialLocator?.toJSON()}")
        // Releasing first keeps the old controller's collectors from writing into the flows; it
        // also sets `Paused` and clears the current position, which is why the position is
        // assigned after it.
        releaseToIdle()
        _publishedLocator.value = initialLocator
        clearNavigationEvent()
        _currentPosition.value = initialLocator

        // A null factory, or a factory returning null, falls back to a Readium content session
        // opened at the initial locator.
        val source = contentSessionFactory
            ?.invoke(initialLocator)
            ?: ReadiumTtsContentSession().also { it.open(publication, initialLocator) }
        // The chapter bound sits inside and the loop bound outside; the controller and the window
        // both read through the loop wrapper.
        val boundedByChapter = ChapterBoundedContentSession(source, stopAfterChapter)
        chapterSession = boundedByChapter

        val boundedSource = LoopBoundedContentSession(boundedByChapter, loopPlaybackBounds)
        loopSession = boundedSource
        contentSource = boundedSource
        // Built and awaited before the controller exists, so
        // `hasNextUtterance`/`hasPreviousUtterance` are usable when `open` returns, provided a
        // window could be built.
        refreshUtteranceWindowImmediately(initialLocator)

        val language = TtsSessionLanguageResolver.resolve(
            publication = publication,
            currentVoice = selectedVoice,
            stage = TtsSessionLanguageResolver.Stage.CONTENT_READY_FOR_TTS
        )
        // Synthesis is configured before the controller is created, so the controller starts with
        // this language and voice.
        configureSynthesis(language)

        val controller = ChunkSdkPlaybackController(
            context = context,
            publication = publication,
            contentSession = boundedSource,
            coroutineScope = scope,
            bookId = bookId,
            language = language,
            feedMode = feedMode,
            runtimeConfig = runtimeConfig,
            onContentExhausted = onContentExhausted,
            voiceBean = voiceBean
        )
        playbackController = controller
        controller.setLoopPlaybackBounds(loopPlaybackBounds)
        // Collectors are attached before `start`, so the controller's first state changes are
        // captured.
        bindPlaybackController(controller)

        if (autoPlay) {
            hasStartedPlayback = true
            _isPlaying.value = true
            ReaderLogger.debug(TAG, "STATE_LOADING_REASON locator=${initialLocator?.toJSON()}, reason=session_open_autoplay")
            // `Loading` is published ahead of any controller state, so the UI leaves `Paused` at
            // once.
            _playbackState.value = PlaybackState.Loading
            controller.start(initialLocator)
        } else {
            // The controller's initial `Idle` is then skipped by the first filter in
            // `bindPlaybackController` and does not turn into `Stopped`.
            hasStartedPlayback = false
            _isPlaying.value = false
            _playbackState.value = PlaybackState.Paused
        }
    }

    fun pause() {
        ReaderLogger.debug(TAG, "pause hasController=${playbackController != null}, state=${_playbackState.value}, position=${_currentPosition.value?.toJSON()}")
        // The position is published before teardown of the intent, so `positionFlow` shows where
        // playback paused.
        publishCurrentPosition("pause")
        // The intent is cleared before the controller pauses, so an `Idle` arriving afterwards is
        // not taken for natural completion.
        _isPlaying.value = false
        playbackController?.pause()
        _playbackState.value = PlaybackState.Paused
    }

    fun resume() {
        ReaderLogger.debug(
            TAG,
            "resume hasController=${playbackController != null}, hasStartedPlayback=$hasStartedPlayback, state=${_playbackState.value}, position=${_currentPosition.value?.toJSON()}"
        )
        // Has no effect before `open` or after `stop`, since both leave no controller.
        val controller = playbackController ?: return
        _isPlaying.value = true
        if (hasStartedPlayback) {
            // Playback already ran, so the controller continues its session; the state is left to
            // the controller's own reports.
            controller.flushSession()
        } else {
            hasStartedPlayback = true
            ReaderLogger.debug(TAG, "STATE_LOADING_REASON locator=${_currentPosition.value?.toJSON()}, reason=resume_before_first_play")
            _playbackState.value = PlaybackState.Loading
            // First play after `open(autoPlay = false)`: for example, opening at locator L and
            // then resuming calls `start(L)`.
            controller.start(_currentPosition.value)
        }
    }

    fun setAudioFocusVolumeMultiplier(volumeMultiplier: Float) {
        // Negative multipliers become zero, e.g. -0.5 → 0, while 1.5 passes through unchanged.
        val clamped = volumeMultiplier.coerceAtLeast(0f)
        ReaderLogger.debug(TAG, "setAudioFocusVolumeMultiplier multiplier=$volumeMultiplier, hasController=${playbackController != null}")
        playbackController?.setAudioFocusVolumeMultiplier(clamped)
    }

    fun stop() {
        ReaderLogger.debug(TAG, "stop hasController=${playbackController != null}, state=${_playbackState.value}, position=${_currentPosition.value?.toJSON()}")
        publishCurrentPosition("stop")
        // Unlike `releaseToIdle`, this ends in `Stopped`; the controller is released and `resume`
        // does nothing until `open` runs again.
        releaseResources(PlaybackState.Stopped)
    }

    fun setChapterBoundaryCallback(callback: (Locator) -> Unit) {
        onChapterBoundaryCompleted = callback
    }

    // Returns whatever locator the loop wrapper was holding under the new bounds, or null if none
    // is held or no session is open; whether to restart there is left to the caller.
    fun setLoopBounds(bounds: TtsLoopPlaybackBounds?): Locator? {
        loopPlaybackBounds = bounds
        val restart = loopSession?.takeHeldLocator(bounds)
        playbackController?.setLoopPlaybackBounds(bounds)
        return restart
    }

    fun close() {
        ReaderLogger.debug(TAG, "close state=${_playbackState.value}, hasController=${playbackController != null}")
        // Order matters: `stop` releases the controller and its collectors before the channel is
        // closed and the scope cancelled; after this, collectors can no longer be launched in the
        // scope.
        stop()
        eventChannel.close()
        scope.cancel()
    }

    suspend fun seekIfActive(locator: Locator?): Boolean {
        val controller = playbackController ?: return false
        // Not started, or already completed, means there is no live playback to steer, so the
        // request is declined.
        if (!hasStartedPlayback || _playbackState.value == PlaybackState.Completed) {
            return false
        }
        val bounds = loopPlaybackBounds
        // A target outside the loop bounds is refused; a null locator skips this check and goes to
        // the controller.
        if (bounds != null && locator != null && bounds.isOutOfBounds(locator)) {
            return false
        }
        // The result is whatever the controller reports about continuing from the boundary.
        return controller.continueFromBoundaryIfNeeded(locator)
    }

    fun playFromLocator(locator: Locator) {
        // Restarts generation at the locator, discarding audio generated so far;
        // `playFromLocatorKeepAudio` seeks instead.
        playFromLocatorImmediately(locator, keepGeneratedAudio = false)
    }

    // Moves the published and internal positions and refreshes the window without touching the
    // controller or the play intent.
    fun prepareUtteranceNavigation(locator: Locator) {
        ReaderLogger.debug(TAG, "prepareUtteranceNavigation locator=${locator.toJSON()}")
        _publishedLocator.value = locator
        clearNavigationEvent()
        setCurrentPosition(locator)
    }

    fun playFromLocatorKeepAudio(locator: Locator) {
        playFromLocatorImmediately(locator, keepGeneratedAudio = true)
    }

    fun playNextTextUnit(onResult: (ChunkSdkPlaybackController.ChunkPacketNavigationResult) -> Unit): Boolean {
        val controller = playbackController
        val playingBeforeNavigation = _isPlaying.value
        val shouldKeepPaused = !playingBeforeNavigation
        // Taken from the current window before the skip, so a later press can be compared with the
        // target still being waited on.
        val targetLocator = getAdjacentUtteranceLocator(isPrevious = false)
        ReaderLogger.debug(
            TAG,
            "playNextTextUnit request hasController=${controller != null}, keepPaused=$shouldKeepPaused, state=${_playbackState.value}, target=${targetLocator?.toJSON()}, position=${_currentPosition.value?.toJSON()}"
        )
        if (controller == null) {
            val result = ChunkSdkPlaybackController.ChunkPacketNavigationResult.NO_ACTIVE_PACKET
            ReaderLogger.debug(TAG, "playNextTextUnit result=$result")
            onResult(result)
            return false
        }
        // A second press while playing and `Loading` on a different target than the waiting skip
        // does not skip; it clears the wait and reports `NEED_NEXT_CONTENT` so the caller can load
        // content instead.
        if (shouldSupersedeWaitingNavigation(targetLocator, isPrevious = false)) {
            ReaderLogger.debug(
                TAG,
                "playNextTextUnit supersede waiting navigation target=${targetLocator?.toJSON()}, position=${_currentPosition.value?.toJSON()}"
            )
            pendingWaitingNavigation = null
            onResult(ChunkSdkPlaybackController.ChunkPacketNavigationResult.NEED_NEXT_CONTENT)
            return true
        }
        // When paused, controller states produced by the skip are suppressed until its result
        // arrives.
        if (!playingBeforeNavigation) {
            keepPausedNavigation = true
        }
        return controller.skipNext { result ->
            ReaderLogger.debug(TAG, "playNextTextUnit result=$result")
            updatePendingWaitingNavigation(result, targetLocator, isPrevious = false)
            // A skip made while paused ends paused: the controller is paused again, suppression
            // ends and the state is set to `Paused`.
            if (shouldKeepPaused) {
                controller.pause()
                keepPausedNavigation = false
                _playbackState.value = PlaybackState.Paused
            }
            onResult(result)
        }
    }

    // Mirrors `playNextTextUnit`, using `skipPrevious` and reporting `NEED_PREVIOUS_CONTENT` when
    // a waiting skip is superseded.
    fun playPreviousTextUnit(onResult: (ChunkSdkPlaybackController.ChunkPacketNavigationResult) -> Unit): Boolean {
        val controller = playbackController
        val playingBeforeNavigation = _isPlaying.value
        val shouldKeepPaused = !playingBeforeNavigation
        val targetLocator = getAdjacentUtteranceLocator(isPrevious = true)
        ReaderLogger.debug(
            TAG,
            "playPreviousTextUnit request hasController=${controller != null}, keepPaused=$shouldKeepPaused, state=${_playbackState.value}, target=${targetLocator?.toJSON()}, position=${_currentPosition.value?.toJSON()}"
        )
        if (controller == null) {
            val result = ChunkSdkPlaybackController.ChunkPacketNavigationResult.NO_ACTIVE_PACKET
            ReaderLogger.debug(TAG, "playPreviousTextUnit result=$result")
            onResult(result)
            return false
        }
        if (shouldSupersedeWaitingNavigation(targetLocator, isPrevious = true)) {
            ReaderLogger.debug(
                TAG,
                "playPreviousTextUnit supersede waiting navigation target=${targetLocator?.toJSON()}, position=${_currentPosition.value?.toJSON()}"
            )
            pendingWaitingNavigation = null
            onResult(ChunkSdkPlaybackController.ChunkPacketNavigationResult.NEED_PREVIOUS_CONTENT)
            return true
        }
        if (!playingBeforeNavigation) {
            keepPausedNavigation = true
        }
        return controller.skipPrevious { result ->
            ReaderLogger.debug(TAG, "playPreviousTextUnit result=$result")
            updatePendingWaitingNavigation(result, targetLocator, isPrevious = true)
            if (shouldKeepPaused) {
                controller.pause()
                keepPausedNavigation = false
                _playbackState.value = PlaybackState.Paused
            }
            onResult(result)
        }
    }

    // Reads the last stored window, which may trail an asynchronous refresh that is still running.
    fun hasPreviousUtterance(): Boolean = utteranceWindow?.previous != null

    fun hasNextUtterance(): Boolean = utteranceWindow?.next != null

    private fun bindPlaybackController(controller: ChunkSdkPlaybackController) {
        // Each controller state passes through filters in order: initial idle while paused, paused
        // navigation, duplicate detached completion, detached loop restart; only then is the
        // session state derived.
        playbackStateJob = controller.playbackStateFlow
            .onEach { state ->
                if (
                    state == ChunkSdkPlaybackController.PlaybackState.Idle &&
                    !hasStartedPlayback &&
                    !_isPlaying.value &&
                    _playbackState.value == PlaybackState.Paused
                ) {
                    ReaderLogger.debug(TAG, "playback initial idle ignored while paused")
                    return@onEach
                }
                // States caused by a skip made while paused are dropped; the skip callback sets
                // `Paused` itself.
                if (
                    keepPausedNavigation &&
                    !_isPlaying.value &&
                    (state == ChunkSdkPlaybackController.PlaybackState.Idle ||
                        state == ChunkSdkPlaybackController.PlaybackState.Buffering ||
                        state == ChunkSdkPlaybackController.PlaybackState.Playing ||
                        state == ChunkSdkPlaybackController.PlaybackState.Paused)
                ) {
                    ReaderLogger.debug(
                        TAG,
                        "playback state ignored during paused navigation state=$state, position=${_currentPosition.value?.toJSON()}"
                    )
                    return@onEach
                }
                // 已开始播放且仍处于播放意图时收到 Idle，视为自然播完。
                val completedNaturally = state == ChunkSdkPlaybackController.PlaybackState.Idle &&
                    hasStartedPlayback &&
                    _isPlaying.value
                // A natural completion while the chapter session holds an interrupted locator
                // means the chapter bound ended playback, not the book.
                val stoppedAtChapterBoundary = completedNaturally &&
                    chapterSession?.hasInterruptedLocator() == true
                // detached 循环已完播时忽略重复的完成回调。
                if (completedNaturally && detachedLoopCompleted) {
                    ReaderLogger.debug(TAG, "detached loop duplicate completion ignored")
                    return@onEach
                }
                // The marker is set before restarting, so an `Idle` emitted during the restart is
                // ignored; if no restart happens it is cleared and the normal mapping runs.
                if (
                    completedNaturally &&
                    isDetachedWithLoopBounds(
                        isReaderDetached = detached,
                        hasLoopPlaybackBounds = loopPlaybackBounds != null
                    )
                ) {
                    detachedLoopCompleted = true
                    if (restartDetachedLoopPlayback()) {
                        return@onEach
                    }
                    detachedLoopCompleted = false
                }
                when (state) {
                    // Playback has really begun once buffering or playing; reaching `Playing` also
                    // ends any pending detached loop completion.
                    ChunkSdkPlaybackController.PlaybackState.Buffering,
                    ChunkSdkPlaybackController.PlaybackState.Playing -> {
                        hasStartedPlayback = true
                        if (state == ChunkSdkPlaybackController.PlaybackState.Playing) {
                            detachedLoopCompleted = false
                        }
                    }
                    ChunkSdkPlaybackController.PlaybackState.Idle,
                    is ChunkSdkPlaybackController.PlaybackState.Failed -> {
                        // After idle or failure the next `resume` must call `start` rather than
                        // flush.
                        hasStartedPlayback = false
                    }
                    ChunkSdkPlaybackController.PlaybackState.Paused -> Unit
                }
                val mappedState = when {
                    // The controller is already idle here, so the boundary is completed without
                    // stopping it again.
                    stoppedAtChapterBoundary -> {
                        // 章边界属正常停播：与「播完整章」一致回到可继续的 Paused，不经过 Stopped/Completed 语义。
                        chapterSession?.interruptedLocator?.let { boundary ->
                            completeChapterBoundary(boundary, stopSdkPlayback = false)
                        }
                        PlaybackState.Paused
                    }
                    // Otherwise a natural completion reports `Completed`, which `seekIfActive`
                    // then refuses.
                    completedNaturally -> PlaybackState.Completed
                    else -> mapPlaybackState(state)
                }
                _playbackState.value = mappedState
                // A skip waiting for a packet stays pending only while the session is loading; any
                // other state ends the wait.
                if (_playbackState.value != PlaybackState.Loading) {
                    pendingWaitingNavigation = null
                }
                ReaderLogger.debug(
                    TAG,
                    "playback state=$state, completedNaturally=$completedNaturally, stoppedAtChapterBoundary=$stoppedAtChapterBoundary, mapped=${_playbackState.value}"
                )
                if (state is ChunkSdkPlaybackController.PlaybackState.Failed) {
                    // A failure is reported as a remote TTS request error carrying the
                    // controller's message; the state has already become `Stopped` above.
                    eventChannel.send(
                        TtsError.RemoteTtsError.RemoteTtsRequestError(
                            TtsEngineError.CauseError(null, state.message)
                        )
                    )
                }
            }
            .launchIn(scope)

        playbackLocatorJob = controller.currentLocatorFlow
            .onEach { locator ->
                if (locator != null) {
                    val targetChapter = stopAfterChapter
                    // Leaving the target chapter stops playback before the position moves. For
                    // example, with target chapter 3, a locator in chapter 4 stops the controller,
                    // sets `Paused` and passes that locator to the callback.
                    if (targetChapter != null && locator.chapterTargetOf() != targetChapter) {
                        completeChapterBoundary(locator, stopSdkPlayback = true)
                        return@onEach
                    }
                    // Positions outside a target chapter are never published; this branch also
                    // refreshes the window asynchronously.
                    _publishedLocator.value = locator
                    setCurrentPosition(locator)
                }
            }
            .launchIn(scope)

        playbackEventJob = controller.currentHighlightFlow
            .onEach { event ->
                _navigationEvent.value = event
            }
            .launchIn(scope)
    }

    /**
     * detached 且已启用段落循环时，播放自然完成后续播未完成的下一句，
     * 否则从 [TtsLoopPlaybackBounds.startLocator] 重新开始（不关会话）。
     */
    private suspend fun restartDetachedLoopPlayback(): Boolean {
        // Without loop bounds there is nothing to restart, so normal completion handling runs.
        val loopBounds = loopPlaybackBounds ?: return false
        val locatorToContinue = _currentPosition.value
        // Awaited so the next unit is known; the detached check is then repeated because the
        // suspension may have let `setDetached` or `setLoopBounds` change the state.
        refreshUtteranceWindowImmediately(locatorToContinue)
        if (
            !isDetachedWithLoopBounds(
                isReaderDetached = detached,
                hasLoopPlaybackBounds = loopPlaybackBounds != null
            )
        ) {
            return false
        }
        // The next unit is trusted only if the window is centred on the last played position, or
        // no position is known.
        val nextLocator = utteranceWindow
            ?.takeIf { locatorToContinue == null || com.solviria.app.reader.tts.isSameLocator(it.current.locator, locatorToContinue) }
            ?.next
            ?.locator
        val continueIncomplete = isFollowingLocatorOutOfBounds(loopBounds, nextLocator)
        // When the check is true, playback continues at the next unit, which is non-null in that
        // case; otherwise it restarts from the loop's start locator.
        val targetLocator = if (continueIncomplete) checkNotNull(nextLocator) else loopBounds.startLocator
        ReaderLogger.debug(
            TAG,
            "restart detached loop mode=${loopBounds.mode}, continueIncomplete=$continueIncomplete, lastPlayed=${locatorToContinue?.toJSON()}, target=${targetLocator.toJSON()}"
        )
        // 目标与循环起点相同时复用已生成的音频。
        playFromLocatorImmediately(
            targetLocator,
            keepGeneratedAudio = com.solviria.app.reader.tts.isSameLocator(targetLocator, loopBounds.startLocator)
        )
        return true
    }

    // Returns true only when a skip is waiting, a new target is known and differs in locator or
    // direction, playback is intended and the state is `Loading`. The same target and direction
    // again returns false, so the controller's skip runs normally.
    private fun shouldSupersedeWaitingNavigation(
        targetLocator: Locator?,
        isPrevious: Boolean
    ): Boolean {
        if (targetLocator == null) return false
        val pending = pendingWaitingNavigation ?: return false
        val targetChanged = !(pending.targetLocator == targetLocator && pending.isPrevious == isPrevious)
        val shouldSupersede = _isPlaying.value && _playbackState.value == PlaybackState.Loading && targetChanged
        ReaderLogger.debug(
            TAG,
            "shouldSupersedeWaitingNavigation isPlaying=${_isPlaying.value}, state=${_playbackState.value}, targetChanged=$targetChanged, pending=${pending.targetLocator.toJSON()}, target=${targetLocator.toJSON()}, isPrevious=$isPrevious, pendingDirection=${pending.isPrevious}, shouldRestart=$shouldSupersede"
        )
        return shouldSupersede
    }

    // Null when no window exists or the window has no unit on that side.
    fun getAdjacentUtteranceLocator(isPrevious: Boolean): Locator? =
        if (isPrevious) {
            utteranceWindow?.previous?.locator
        } else {
            utteranceWindow?.next?.locator
        }

    private fun updatePendingWaitingNavigation(
        result: ChunkSdkPlaybackController.ChunkPacketNavigationResult,
        targetLocator: Locator?,
        isPrevious: Boolean
    ) {
        // Only the two waiting results keep a pending target; any other result, or a null target,
        // clears it.
        pendingWaitingNavigation = when (result) {
            ChunkSdkPlaybackController.ChunkPacketNavigationResult.WAITING_NEXT_PACKET,
            ChunkSdkPlaybackController.ChunkPacketNavigationResult.WAITING_PREVIOUS_PACKET -> {
                targetLocator?.let {
                    PendingWaitingNavigation(targetLocator = it, isPrevious = isPrevious)
                }
            }
            else -> null
        }
        ReaderLogger.debug(
            TAG,
            "updatePendingWaitingNavigation result=$result, target=${targetLocator?.toJSON()}, isPrevious=$isPrevious, pending=${pendingWaitingNavigation?.targetLocator?.toJSON()}"
        )
    }

    // Position changes always trigger an asynchronous window refresh; callers that need the window
    // at once use `refreshUtteranceWindowImmediately`.
    private fun setCurrentPosition(locator: Locator?) {
        _currentPosition.value = locator
        refreshUtteranceWindowAsync(locator)
    }

    private fun clearNavigationEvent() {
        _navigationEvent.value = null
    }

    // Returns the speed as mapped by the configurator, which can differ from the requested value.
    fun applyPlaySpeed(speed: Float): Float {
        val mapped = TtsSdkConfigurator.updatePlaySpeed(speed)
        ReaderLogger.debug(TAG, "updatePlaySpeed speed=$speed, mappedSpeed=${mapped}")
        return mapped
    }

    // Plain equality, unlike the package-level `isSameLocator` used in
    // `restartDetachedLoopPlayback`; window sliding depends on exact matches.
    private fun isSameLocator(first: Locator?, second: Locator?): Boolean {
        return first == second
    }

    // `Idle` and `Failed` both map to `Stopped` here; natural completion and chapter stops are
    // settled before this mapping is reached.
    private fun mapPlaybackState(state: ChunkSdkPlaybackController.PlaybackState): PlaybackState {
        return when (state) {
            ChunkSdkPlaybackController.PlaybackState.Idle -> PlaybackState.Stopped
            ChunkSdkPlaybackController.PlaybackState.Buffering -> PlaybackState.Loading
            ChunkSdkPlaybackController.PlaybackState.Playing -> PlaybackState.Playing
            ChunkSdkPlaybackController.PlaybackState.Paused -> PlaybackState.Paused
            is ChunkSdkPlaybackController.PlaybackState.Failed -> PlaybackState.Stopped
        }
    }

    private fun completeChapterBoundary(locator: Locator, stopSdkPlayback: Boolean) {
        // The guard makes this run once per target, since the target is cleared right after.
        if (stopAfterChapter == null) return
        stopAfterChapter = null
        stopLocator = locator
        _isPlaying.value = false
        // Stops the controller only when the stop comes from the locator flow; on natural
        // completion the controller is already idle.
        if (stopSdkPlayback) {
            playbackController?.stop()
        }
        _playbackState.value = PlaybackState.Paused
        // Runs after state is set to `Paused` and the target cleared, so the callback sees the
        // stopped session.
        onChapterBoundaryCompleted(locator)
    }

    /**
     * 配置主服务 TTS 并根据 voice 来源决定 modelNumber：
     * - ChunkFeedMode.SSML → 优先用 ssmlFallbackModelNumber；为空时回退选中 voice.voiceId。
     * - 其它模式 → 用选中 voice.voiceId。
     */
    private fun configureSynthesis(lang: String) {
        ReaderTtsEndpointHelper.beginChunkPlayback()
        // The speaker engine follows the reader's `useExoPlayer` setting.
        val speakerEngine = if (Reader.useExoPlayer()) SpeakerEngine.EXO_PLAYER else SpeakerEngine.MEDIA_PLAYER
        TtsSdkConfigurator.initialize(
            context = context,
            userId = Reader.userId,
            deviceId = Reader.deviceId,
            hostProvider = ReaderTtsEndpointHelper::currentHost,
            portProvider = ReaderTtsEndpointHelper::currentPort,
            speakerEngine = speakerEngine,
            forceNonStreamMode = 0,
            ownerTag = "ChunkTtsSession",
            sdkLogPrefix = "",
            emotionEnhancementEnabled = runtimeConfig.isEmotionEnabled()
        )
        // Starts as the selected voice's id when that voice is a `BaseVoiceItem`.
        var modelNumber = (selectedVoice as? VoiceItem.BaseVoiceItem)?.voiceId.orEmpty()
        // In SSML mode a non-blank fallback replaces the voice id; a blank fallback such as "  "
        // keeps the voice id and logs `selectedVoiceFallback`. Other modes always use the voice
        // id.
        val modelNumberSource = if (feedMode == ChunkFeedMode.SSML) {
            val fallbackModelNumber = ssmlFallbackModelNumber?.takeIf { it.isNotBlank() }
            if (fallbackModelNumber != null) {
                modelNumber = fallbackModelNumber
            }
            if (fallbackModelNumber != null) "previewScriptsFirstVoiceEngine" else "selectedVoiceFallback"
        } else {
            "selectedVoice"
        }
        TtsSdkConfigurator.updateLanguageAndVoice(lang, modelNumber)
        // Speed is applied after language and voice are set.
        val speed = applyPlaySpeed(playSpeed)
        ReaderLogger.debug(TAG, "configure ip=${ReaderTtsEndpointHelper.currentHost()}, port=${ReaderTtsEndpointHelper.currentPort()}, feedMode=${feedMode}, voice=${modelNumber}, modelNumberSource=${modelNumberSource}, lang=${lang}, speed=${speed}")
    }

    private fun playFromLocatorImmediately(locator: Locator, keepGeneratedAudio: Boolean) {
        ReaderLogger.debug(
            TAG,
            "playFromLocatorImmediately request hasController=${playbackController != null}, keepGeneratedAudio=$keepGeneratedAudio, state=${_playbackState.value}, from=${_currentPosition.value?.toJSON()}, target=${locator.toJSON()}"
        )
        // Session state moves to the target before the controller is told, so the UI shows
        // `Loading` at the new position even while the controller works; with no controller, only
        // this state changes.
        _publishedLocator.value = locator
        clearNavigationEvent()
        setCurrentPosition(locator)
        hasStartedPlayback = true
        // Any waiting skip is dropped, since explicit navigation replaces it.
        pendingWaitingNavigation = null
        _isPlaying.value = true
        ReaderLogger.debug(TAG, "STATE_LOADING_REASON locator=${locator.toJSON()}, reason=immediate_navigation")
        _playbackState.value = PlaybackState.Loading
        if (keepGeneratedAudio) {
            playbackController?.seekTo(locator)
        } else {
            playbackController?.restart(locator)
        }
    }

    private fun publishCurrentPosition(reason: String) {
        // Skipped when no position is known, so `positionFlow` keeps its last value.
        val locator = _currentPosition.value
        if (locator == null) {
            ReaderLogger.debug(TAG, "publishCurrentPosition skipped reason=$reason locator=null")
            return
        }
        _publishedLocator.value = locator
        ReaderLogger.debug(TAG, "publishCurrentPosition reason=$reason locator=${locator.toJSON()}")
    }

    /**
     * 按当前定位取三段窗：优先由内容会话提供，否则由 Readium 句源重建。
     * 失败时返回 null，不写入 [utteranceWindow]。
     */
    private suspend fun rebuildUtteranceWindow(locator: Locator?): ChunkUtteranceWindow? {
        ReaderLogger.debug(TAG, "rebuildUtteranceWindow locator=${locator?.toJSON()}")
        // A window from the content session wins; clearing `utteranceSource` makes the next update
        // rebuild instead of sliding on a source that does not match this window.
        locator?.let { contentSource?.getUtteranceWindow(it) }?.let { window ->
            utteranceSource = null
            return window
        }
        utteranceSource = null
        // The Readium fallback is used only when the content session gives nothing; creation or
        // open failures are logged and yield null, leaving the stored window as it was.
        val source = runCatching {
            ChunkUtteranceSourceFactory.createUtteranceSource(publication, locator)
        }.onFailure {
            ReaderLogger.error(TAG, "build utterance window failed: ${it.message}")
        }.getOrNull() ?: return null

        val window = runCatching {
            source.open()
            startWindow(source)
        }.onFailure {
            ReaderLogger.error(TAG, "build utterance window failed: ${it.message}")
        }.getOrNull() ?: return null

        // The source is kept so later updates can slide this window one unit at a time.
        utteranceSource = source
        return window
    }

    /**
     * 尝试三段窗逐格滑动；失败回退全量 [rebuildUtteranceWindow]。
     */
    private suspend fun updateUtteranceWindow(locator: Locator?): ChunkUtteranceWindow? {
        // Sliding example: with window (A, B, C), locator B keeps it, C slides forward to (B, C,
        // D), A slides back to (new previous, A, B), and any other locator rebuilds. A missing
        // window, a missing source or a null locator also rebuilds, and any exception falls back
        // to a rebuild.
        return runCatching {
            val currentWindow = utteranceWindow ?: return@runCatching rebuildUtteranceWindow(locator)
            val currentSource = utteranceSource ?: return@runCatching rebuildUtteranceWindow(locator)
            if (locator == null) {
                return@runCatching rebuildUtteranceWindow(locator)
            }
            when {
                isSameLocator(locator, currentWindow.current.locator) -> currentWindow
                isSameLocator(locator, currentWindow.next?.locator) -> {
                    slideUtteranceWindowForward(currentSource, currentWindow)
                }
                isSameLocator(locator, currentWindow.previous?.locator) -> {
                    slideUtteranceWindowBackward(currentSource, currentWindow)
                }
                else -> rebuildUtteranceWindow(locator)
            }
        }.getOrElse { error ->
            ReaderLogger.error(TAG, "update utterance window failed, rebuild fallback: ${error.message}")
            rebuildUtteranceWindow(locator)
        }
    }

    /**
     * 初始化三段窗：读取当前句、上一句与下一句。
     */
    private suspend fun startWindow(source: TtsUtteranceSource): ChunkUtteranceWindow? {
        // No current unit means no window.
        val current = source.currentOrNext() ?: return null
        // After reading the previous unit, the source is moved forward again before `next` is
        // read.
        val previous = source.previous()?.also { source.next() }
        val next = source.next()
        return ChunkUtteranceWindow(
            previous = previous,
            current = current,
            next = next
        )
    }

    /**
     * 向后播放时读取一个新的句单元作为 next，再滑动窗口。
     */
    private suspend fun slideUtteranceWindowForward(
        source: TtsUtteranceSource,
        window: ChunkUtteranceWindow
    ): ChunkUtteranceWindow {
        // `checkNotNull` cannot fail here: this branch runs only when a non-null locator equalled
        // `next?.locator`, so `next` exists.
        val newNext = source.next()
        return ChunkUtteranceWindow(
            previous = window.current,
            current = checkNotNull(window.next),
            next = newNext
        )
    }

    /**
     * 向前播放时读取一个新的句单元作为 previous，再滑动窗口。
     */
    private suspend fun slideUtteranceWindowBackward(
        source: TtsUtteranceSource,
        window: ChunkUtteranceWindow
    ): ChunkUtteranceWindow {
        // The source is stepped back three times, with only the third result kept as the new
        // previous, then forward twice.
        source.previous()
        source.previous()
        val newPrevious = source.previous()
        source.next()
        source.next()
        return ChunkUtteranceWindow(
            previous = newPrevious,
            current = checkNotNull(window.previous),
            next = window.current
        )
    }

    /**
     * 用 generation 丢弃快速移动时的过期刷新，避免慢任务覆盖新位置。
     */
    private fun refreshUtteranceWindowAsync(locator: Locator?) {
        // Each call invalidates earlier ones: after A then B, A's result, if it finishes late, is
        // dropped because the generation has moved on. A null result keeps the old window.
        windowGeneration += 1
        val generation = windowGeneration
        windowRefreshJob?.cancel()
        windowRefreshJob = scope.launch {
            val window = updateUtteranceWindow(locator)
            if (window == null) {
                ReaderLogger.warn(TAG, "UTTERANCE_WINDOW async rebuild returned null, keep existing window, locator=${locator?.toJSON()}")
                return@launch
            }
            if (generation != windowGeneration) {
                ReaderLogger.debug(TAG, "UTTERANCE_WINDOW ignored generation=$generation latest=$windowGeneration")
                return@launch
            }
            utteranceWindow = window
            ReaderLogger.debug(
                TAG,
                "UTTERANCE_WINDOW current=${window.current?.locator?.toJSON()}, hasPrevious=${window.previous != null}, hasNext=${window.next != null}"
            )
        }
    }

    // Same rules as the asynchronous refresh, but awaited by the caller; any pending asynchronous
    // refresh is cancelled so it cannot overwrite this result.
    private suspend fun refreshUtteranceWindowImmediately(locator: Locator?) {
        windowGeneration += 1
        val generation = windowGeneration
        windowRefreshJob?.cancel()
        windowRefreshJob = null
        val window = updateUtteranceWindow(locator)
        if (window == null) {
            ReaderLogger.warn(TAG, "UTTERANCE_WINDOW immediate rebuild returned null, keep existing window, locator=${locator?.toJSON()}")
            return
        }
        if (generation != windowGeneration) {
            ReaderLogger.debug(TAG, "UTTERANCE_WINDOW ignored generation=$generation latest=$windowGeneration")
            return
        }
        utteranceWindow = window
        ReaderLogger.debug(
            TAG,
            "UTTERANCE_WINDOW current=${window.current?.locator?.toJSON()}, hasPrevious=${window.previous != null}, hasNext=${window.next != null}"
        )
    }

    private fun releaseToIdle() {
        // Used by `open`: tears down as `stop` does but ends in `Paused`.
        releaseResources(PlaybackState.Paused)
    }

    private fun releaseResources(finalState: PlaybackState) {
        // Collectors are cancelled first, so controller emissions during release cannot write into
        // the flows.
        playbackStateJob?.cancel()
        playbackStateJob = null
        playbackLocatorJob?.cancel()
        playbackLocatorJob = null
        playbackEventJob?.cancel()
        playbackEventJob = null
        windowRefreshJob?.cancel()
        windowRefreshJob = null
        // Increasing the generation invalidates any refresh that is still in flight.
        windowGeneration += 1
        utteranceSource = null
        utteranceWindow = null
        playbackController?.release()
        playbackController = null
        contentSource = null
        loopSession = null
        hasStartedPlayback = false
        keepPausedNavigation = false
        _isPlaying.value = false
        // Clears only the internal position; the published locator, chapter target, stop locator,
        // loop bounds and detached flags all survive release.
        _currentPosition.value = null
        clearNavigationEvent()
        _playbackState.value = finalState
    }

    // Data class equality lets a stored pending navigation be compared by target and direction.
    private data class PendingWaitingNavigation(
        val targetLocator: Locator,
        val isPrevious: Boolean
    )

    companion object {
        /**
         * Log tag used by every `ReaderLogger` call in this session.
         */
        private const val TAG = "ChunkTtsSession"
    }
}

/*
 * Runs chunk-based TTS playback for one publication and links it to the reader and to the media
 * service facade. open closes whatever was active, builds a ChunkTtsSession and a
 * ChunkTtsNavigator that shares its scope, and binds both to this controller. It then registers
 * the navigator with the facade and, if allowed, starts playback. The session's playback-state and
 * error flows are collected on a main-thread scope and forwarded through swappable "active"
 * callbacks, which detach turns into no-ops so playback can outlive the screen and be reattached
 * later. Navigator results either move the reader to a target or reopen the whole session at a new
 * locator, through one restartJob slot where each new restart cancels the pending one.
 */
package com.solviria.app.reader.tts.chunk

import android.content.Context
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.tts.MediaServiceFacade
import com.solviria.app.reader.tts.TtsError
import com.solviria.app.reader.tts.TtsLoopPlaybackBounds
import com.solviria.app.reader.tts.chunk.ChunkSdkPlaybackController.ChunkPacketNavigationResult
import com.solviria.app.reader.tts.chunk.feed.ChunkFeedMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.indexOfFirstWithHref
import app.playback.state.PlaybackState
import app.service.locator.ServiceLocator
import app.valnetro.myvoice.ValneTroService

/**
 * Providers are read only when open runs, so a changed voice, feed mode or speed reaches playback
 * only on the next open, except speed, which updatePlaySpeed can push. The callbacks are copied
 * into the active* fields below, and everything except onChapterBoundaryCompleted is invoked
 * through those copies.
 */
internal class ChunkTtsController(
    private val context: Context,
    private val publication: Publication,
    private val bookTitle: String?,
    private val mediaServiceFacade: MediaServiceFacade,
    private val bookId: String?,
    private val selectedVoiceProvider: () -> VoiceItem?,
    private val feedModeProvider: () -> ChunkFeedMode,
    private val ssmlFallbackModelNumberProvider: () -> String,
    private val runtimeConfig: ChunkTtsRuntimeConfig,
    private val playSpeedProvider: () -> Double?,
    private val onPrepareUtterance: (Locator?) -> Unit,
    private val onNavigateToLocator: suspend (Locator) -> Unit,
    private val onPlaybackState: (PlaybackState) -> Unit,
    private val onError: suspend (TtsError) -> Unit,
    private val onContentExhausted: () -> Unit,
    private val stopAfterChapterProvider: () -> ChapterTarget? = { null },
    private val loopPlaybackBoundsProvider: () -> TtsLoopPlaybackBounds? = { null },
    private val onChapterBoundaryCompleted: (Locator) -> Unit = {},
    private val nativeChapterCountProvider: () -> Int? = { null },
    private val contentSessionFactory: (suspend (Locator?) -> ChunkContentSession?)? = null,
) {
    // Holds the current session, normally the one owned by navigator; bindToNavigator always sets
    // it from navigator.session, so the two stay paired.
    private var session: ChunkTtsSession? = null
    private var navigator: ChunkTtsNavigator? = null
    // Collector jobs for the session's playback-state and error flows; they are cancelled before
    // every rebind, close or detach so an old session cannot push state into the UI.
    private var playbackStateJob: Job? = null
    private var errorJob: Job? = null
    // Single slot for a pending reopen; every restart path cancels the previous job before storing
    // its own, so at most one reopen is pending.
    private var restartJob: Job? = null

    // SupervisorJob keeps one failing child (a collector or restart) from cancelling the others;
    // the scope is cancelled only in dispose.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    // These start as the constructor callbacks and are replaced with no-ops by detach; nothing in
    // this class sets them back, so after detach they stay silent for this controller's lifetime.
    private var activePrepareUtterance: (Locator?) -> Unit = onPrepareUtterance
    private var activeNavigateToLocator: suspend (Locator) -> Unit = onNavigateToLocator
    private var activePlaybackState: (PlaybackState) -> Unit = onPlaybackState
    private var activeError: suspend (TtsError) -> Unit = onError
    private var activeContentExhausted: () -> Unit = onContentExhausted

    /**
     * 打开 chunk TTS 会话：关闭旧会话后创建新的 session 与 navigator，并挂载媒体会话。
     */
    suspend fun open(initialLocator: Locator?, autoPlay: Boolean) {
        val selectedVoice = selectedVoiceProvider()
        val feedMode = feedModeProvider()
        val effectiveSsmlFallbackModelNumber = ssmlFallbackModelNumberProvider()
        // A null speed means normal speed, e.g. null gives 1.0f and 1.25 gives 1.25f.
        val playSpeed = (playSpeedProvider() ?: 1.0).toFloat()
        // 开启声音克隆时不自动开播
        val shouldAutoPlay = autoPlay &&
            !ServiceLocator.getService(ValneTroService::class.java)
                .observeCloneEnabled()
                .value

        ReaderLogger.debug(
            TAG,
            "open start autoPlay=$autoPlay, shouldAutoPlay=$shouldAutoPlay, voice=${describeVoiceItem(selectedVoice)}, speed=$playSpeed, ssmlFallbackModelNumber=$effectiveSsmlFallbackModelNumber, locator=${initialLocator?.toJSON()}, publication=${publication.metadata.title}, existingSession=${mediaServiceFacade.session.value?.publication?.metadata?.title}",
        )
        // Both the facade's media session and this controller's own session and navigator are torn
        // down before the new pair is built, so the two never coexist.
        mediaServiceFacade.closeSession()
        closeActiveSession()
        try {
            val chunkSession = ChunkTtsSession(
                context = context,
                publication = publication,
                bookId = bookId,
                selectedVoice = selectedVoice,
                feedMode = feedMode,
                ssmlFallbackModelNumber = effectiveSsmlFallbackModelNumber,
                runtimeConfig = runtimeConfig,
                playSpeed = playSpeed,
                onContentExhausted = { invokeContentExhausted() },
                initialStopAfterChapter = stopAfterChapterProvider(),
                initialLoopPlaybackBounds = loopPlaybackBoundsProvider(),
                onChapterBoundaryCompleted = onChapterBoundaryCompleted,
                contentSessionFactory = contentSessionFactory,
            )
            session = chunkSession
            // The session is always opened paused; shouldAutoPlay is applied only further down,
            // once the navigator and media session exist.
            chunkSession.open(initialLocator, autoPlay = false)
            ReaderLogger.debug(TAG, "open session.open finished pendingAutoPlay=$shouldAutoPlay")
            // The navigator runs on the session's own scope, not this controller's, and receives
            // the same result handler that bindToNavigator installs again.
            val chunkNavigator = ChunkTtsNavigator(
                context = context,
                publication = publication,
                bookTitle = bookTitle,
                session = chunkSession,
                coroutineScope = chunkSession.scope,
                initialLocator = initialLocator,
                onTextUnitNavigationResult = ::handleTextUnitNavigationResult,
            )
            // As a new session, it takes loop bounds from loopPlaybackBoundsProvider and has its
            // detached flag cleared.
            bindToNavigator(chunkNavigator, isExistingSession = false)
            ReaderLogger.debug(TAG, "open session created session=${chunkSession.hashCode()}")
            // The session id is the title plus a suffix, e.g. "Dune" gives "Dune_chunk"; with no
            // title it is just "_chunk".
            val sessionName = (publication.metadata.title.orEmpty()) + "_chunk"
            val nativeChapterCount = nativeChapterCountProvider()
            mediaServiceFacade.openSession(
                sessionId = sessionName,
                navigator = chunkNavigator,
                publication = publication,
                nativeChapterCount = nativeChapterCount,
                bookId = bookId,
            )
            ReaderLogger.debug(
                TAG,
                "open media session attached navigator=${chunkNavigator.hashCode()}, publication=${publication.metadata.title}",
            )
            // 播放在 session.open() 与媒体会话挂载完成后才启动
            if (shouldAutoPlay) {
                ReaderLogger.debug(TAG, "open set loading and start play time")
                // Loading is reported before play so the UI shows progress while the first chunk
                // is fetched; the facade's start time is recorded after play returns.
                activePlaybackState(PlaybackState.Loading)
                chunkNavigator.play()
                mediaServiceFacade.setStartPlayTime()
            }
            ReaderLogger.debug(TAG, "open finish locator=${initialLocator?.toJSON()}")
        } catch (cause: Exception) {
            ReaderLogger.error(
                TAG,
                "open failed locator=${initialLocator?.toJSON()}, autoPlay=$autoPlay, shouldAutoPlay=$shouldAutoPlay, message=${cause.message}",
            )
            // Any failure, including one after the facade session was opened, repeats both
            // teardowns so no half-built session stays registered; Stopped then the error go
            // through the active callbacks, which are no-ops once detached.
            mediaServiceFacade.closeSession()
            closeActiveSession()
            activePlaybackState(PlaybackState.Stopped)
            activeError(TtsError.SessionOpenError(cause))
        }
    }

    /**
     * 当前 chunk 会话的快照；无活动会话时为 null。
     */
    val playbackControls: ChapterStopSessionSnapshot?
        get() = session?.sessionSnapshot

    /**
     * 当前会话的段内循环区间；无活动会话时为 null。
     */
    val loopPlaybackBounds: TtsLoopPlaybackBounds?
        get() = session?.loopPlaybackBounds()

    /**
     * 从循环边界继续播放；无活动会话时返回 false。
     */
    suspend fun continueLoopFromBoundary(boundaryLocator: Locator?): Boolean {
        val activeSession = session ?: return false
        // The session's answer is returned unchanged, so false can also mean the session declined
        // the seek.
        return activeSession.seekIfActive(boundaryLocator)
    }

    /**
     * 把段内循环参数下发给当前 session，返回 session 给出的目标 Locator；无活动会话时返回 null。
     */
    fun applyLoopBounds(bounds: TtsLoopPlaybackBounds?): Locator? {
        // Null is returned both when there is no session and when the session itself returns null.
        return session?.setLoopBounds(bounds)
    }

    /**
     * 立即把最新倍速应用到当前会话。
     */
    fun updatePlaySpeed(speed: Double?) {
        // With no session the speed is only logged; a later open reads playSpeedProvider instead
        // of this value.
        val effectiveSpeed = (speed ?: 1.0).toFloat()
        ReaderLogger.debug(
            TAG,
            "updatePlaySpeed speed=$effectiveSpeed, hasActiveSession=${session != null}",
        )
        session?.applyPlaySpeed(effectiveSpeed)
    }

    /**
     * 把目标章节下发到当前会话。
     * 已无活动会话时返回 false，由调用方决定是否自行处理。
     */
    fun seekToChapter(
        targetChapter: ChapterTarget?,
        interruptedLoopBoundary: Locator? = null,
    ): Boolean {
        return session?.retargetChapter(targetChapter, interruptedLoopBoundary) ?: false
    }

    /**
     * 若当前媒体会话里已有 chunk navigator，则把它重新绑定到本控制器。
     */
    fun attachToExistingSessionIfNeeded(): Boolean {
        // The value read here is the facade's current media session, named locator, not a Locator.
        val locator = mediaServiceFacade.session.value
        // The safe cast yields null for no media session or for a navigator of another type, and
        // both cases return false.
        val existingNavigator = locator?.navigator as? ChunkTtsNavigator
        if (existingNavigator == null) {
            val currentSessionPublicationTitle = mediaServiceFacade.session.value
                ?.publication
                ?.metadata
                ?.title
            ReaderLogger.warn(
                TAG,
                "attachToExistingSessionIfNeeded no active ChunkTtsNavigator session to attach, currentSession=$currentSessionPublicationTitle, publication=${publication.metadata.title}",
            )
            return false
        }
        // As an existing session, its own loop bounds are kept, and its detached flag may be left
        // set.
        bindToNavigator(existingNavigator, isExistingSession = true)
        ReaderLogger.debug(
            TAG,
            "attachToExistingSessionIfNeeded attached navigator=${existingNavigator.hashCode()}, session=${session?.hashCode()}, publication=${publication.metadata.title}, playbackState=${session?.playbackStateFlow?.value}, playWhenReady=${session?.isPlayingFlow?.value}",
        )
        return true
    }

    fun close() {
        ReaderLogger.debug(
            TAG,
            "close publication=${publication.metadata.title}, activeSession=${session?.hashCode()}, activeNavigator=${navigator?.hashCode()}",
        )
        // The pending restart is cancelled first because it would otherwise call open and build a
        // new session after close.
        restartJob?.cancel()
        restartJob = null
        closeActiveSession()
    }

    fun pause() {
        // 取消当前会话的 detached 状态
        session?.setDetached(false)
    }

    // Unlike close, this does not call close on the session or navigator; it unhooks callbacks and
    // drops references, leaving the navigator registered with the facade.
    fun dispose() {
        ReaderLogger.debug(
            TAG,
            "dispose publication=${publication.metadata.title}, activeSession=${session?.hashCode()}, activeNavigator=${navigator?.hashCode()}",
        )
        detach()
        restartJob?.cancel()
        restartJob = null
        session = null
        navigator = null
        // After this, launchIn and launch on scope start nothing, so this controller cannot be
        // reused.
        scope.cancel()
    }

    // The session is not closed: collectors and the navigator result callback are removed, the
    // session is marked detached and its chapter-boundary callback emptied, and every active
    // callback becomes a no-op.
    fun detach() {
        ReaderLogger.debug(
            TAG,
            "detach publication=${publication.metadata.title}, activeSession=${session?.hashCode()}, activeNavigator=${navigator?.hashCode()}",
        )
        playbackStateJob?.cancel()
        playbackStateJob = null
        errorJob?.cancel()
        errorJob = null
        navigator?.setResultCallback(null)
        session?.setDetached(true)
        session?.setChapterBoundaryCallback { }
        activePrepareUtterance = { }
        activeNavigateToLocator = { }
        activePlaybackState = { }
        activeError = { }
        activeContentExhausted = { }
    }

    // Each emission is forwarded through the active callback as read at that moment, so a later
    // swap to a no-op applies to the next value.
    private fun bindSession(chunkSession: ChunkTtsSession) {
        ReaderLogger.debug(TAG, "bindSession session=${chunkSession.hashCode()}")
        playbackStateJob = chunkSession.playbackStateFlow
            .onEach { state ->
                activePlaybackState(state)
                ReaderLogger.debug(TAG, "playback state=$state")
            }
            .launchIn(scope)

        errorJob = chunkSession.eventFlow
            .onEach { error ->
                ReaderLogger.error(TAG, "session error=$error")
                activeError(error)
            }
            .launchIn(scope)
    }

    // The session is taken from the navigator rather than the field, so attaching to a navigator
    // found in the facade adopts whatever session it already owns.
    private fun bindToNavigator(
        chunkNavigator: ChunkTtsNavigator,
        isExistingSession: Boolean,
    ) {
        // 先解绑旧的播放态/错误流订阅，待新 session 绑定后再重新订阅，避免沿用旧 session 的状态回调。
        playbackStateJob?.cancel()
        playbackStateJob = null
        errorJob?.cancel()
        errorJob = null

        navigator = chunkNavigator

        // 使用 navigator 持有的 session 作为当前会话。
        val chunkSession = chunkNavigator.session
        session = chunkSession
        // Reinstalls the constructor's boundary callback, undoing the empty one a previous detach
        // may have set.
        chunkSession.setChapterBoundaryCallback(onChapterBoundaryCompleted)
        // Read before setLoopBounds below so it reflects bounds the session already had, which
        // matters only for an existing session.
        val hasExistingLoopBounds = chunkSession.loopPlaybackBounds() != null
        // When this is true, setDetached(false) below is skipped and the session's detached flag
        // stays as it was.
        val keepReaderDetachedForExistingSession = isExistingSessionWithLoopBounds(
            isExistingSession = isExistingSession,
            hasLoopPlaybackBounds = hasExistingLoopBounds,
        )
        // Only a freshly built session takes bounds from the provider; a reattached one keeps the
        // bounds it was running with.
        if (!isExistingSession) {
            chunkSession.setLoopBounds(loopPlaybackBoundsProvider())
        }
        if (!keepReaderDetachedForExistingSession) {
            chunkSession.setDetached(false)
        }
        ReaderLogger.debug(
            TAG,
            "bindToNavigator publication=${publication.metadata.title}, navigator=${chunkNavigator.hashCode()}, session=${chunkSession.hashCode()}, playbackState=${chunkSession.playbackStateFlow.value}, playWhenReady=${chunkSession.isPlayingFlow.value}, isExistingSession=$isExistingSession, keepReaderDetached=$keepReaderDetachedForExistingSession, currentLocator=${chunkNavigator.currentLocator.value.toJSON()}",
        )

        // navigator 的翻页结果回调到本控制器处理。
        chunkNavigator.setResultCallback { result, current, target, isPrevious ->
            handleTextUnitNavigationResult(result, current, target, isPrevious)
        }

        // 最后再重新订阅播放态与错误流，避免把旧 session 的状态误写回 UI。
        bindSession(chunkNavigator.session)
    }

    private fun closeActiveSession() {
        ReaderLogger.debug(
            TAG,
            "closeActiveSession hasActiveSession=${session != null}, session=${session?.hashCode()}, navigator=${navigator?.hashCode()}, playbackState=${session?.playbackStateFlow?.value}, playWhenReady=${session?.isPlayingFlow?.value}",
        )
        // 关闭会话只做两件事：
        // 1. 撤掉状态订阅，避免旧状态继续回流。
        // 2. 释放当前持有的 navigator/session，方便后续重新 open。
        playbackStateJob?.cancel()
        playbackStateJob = null
        errorJob?.cancel()
        errorJob = null
        navigator?.close()
        session?.close()
        session = null
        navigator = null
    }

    // The session receives a lambda calling this method instead of the callback itself, so it
    // always reaches the current activeContentExhausted, including the no-op after detach.
    private fun invokeContentExhausted() {
        activeContentExhausted()
    }

    /**
     * navigator 报告的翻页结果，交给 handlePacketNavigationResult 决定后续动作。
     */
    private fun handleTextUnitNavigationResult(
        result: ChunkPacketNavigationResult,
        current: Locator?,
        target: Locator?,
        isPrevious: Boolean,
    ) {
        ReaderLogger.debug(
            TAG,
            "text unit navigation result=$result, isPrevious=$isPrevious, target=${target?.toJSON()}",
        )
        handlePacketNavigationResult(result, current, target, isPrevious)
    }

    // Returns whether the result led to a reader move or a restart; SDK_NOT_SUPPORTED, ERROR and a
    // direction mismatch give false.
    private fun handlePacketNavigationResult(
        result: ChunkPacketNavigationResult,
        currentLocator: Locator?,
        targetLocator: Locator?,
        isPrevious: Boolean,
    ): Boolean {
        var handled = false
        when (result) {
            ChunkPacketNavigationResult.PLAYING,
            ChunkPacketNavigationResult.WAITING_NEXT_PACKET,
            ChunkPacketNavigationResult.WAITING_PREVIOUS_PACKET,
            -> {
                // With a null target nothing is moved, but the result still counts as handled.
                if (targetLocator != null) {
                    activePrepareUtterance.invoke(targetLocator)
                    // prepare runs synchronously first; navigation is suspending, so it is
                    // launched on the controller scope and may finish after this method returns.
                    scope.launch { activeNavigateToLocator(targetLocator) }
                }
                handled = true
            }

            ChunkPacketNavigationResult.NEED_PREVIOUS_CONTENT -> {
                // Only acted on when the request went backwards; a NEED_PREVIOUS_CONTENT for a
                // forward move is left unhandled.
                if (isPrevious) {
                    restartFromNavigationTarget(
                        currentLocator = currentLocator,
                        targetLocator = targetLocator,
                        isPrevious = true,
                    )
                    handled = true
                }
            }

            ChunkPacketNavigationResult.NEED_NEXT_CONTENT -> {
                // Mirror of the case above: only a forward request reloads, e.g. isPrevious=true
                // with NEED_NEXT_CONTENT returns false.
                if (!isPrevious) {
                    restartFromNavigationTarget(
                        currentLocator = currentLocator,
                        targetLocator = targetLocator,
                        isPrevious = false,
                    )
                    handled = true
                }
            }

            ChunkPacketNavigationResult.NO_ACTIVE_PACKET -> {
                ReaderLogger.debug(
                    TAG,
                    "handlePacketNavigationResult no active packet, defer fallback to navigation target, isPrevious=$isPrevious, current=${currentLocator?.toJSON()}, target=${targetLocator?.toJSON()}",
                )
                // 没有活动 packet 时延后一轮再按导航目标重启。
                restartFromNavigationTargetDeferred(
                    currentLocator = currentLocator,
                    targetLocator = targetLocator,
                    isPrevious = isPrevious,
                )
                handled = true
            }

            ChunkPacketNavigationResult.SDK_NOT_SUPPORTED,
            ChunkPacketNavigationResult.ERROR,
            -> Unit
        }
        ReaderLogger.debug(
            TAG,
            "handlePacketNavigationResult result=$result, isPrevious=$isPrevious, handled=$handled, current=${currentLocator?.toJSON()}, target=${targetLocator?.toJSON()}",
        )
        return handled
    }

    // Used only in the open log line; a non-base voice item shows just its type.
    private fun describeVoiceItem(voiceItem: VoiceItem?): String {
        return when (voiceItem) {
            null -> "null"
            is VoiceItem.BaseVoiceItem -> {
                "type=${voiceItem.voiceItemType},id=${voiceItem.voiceId},name=${voiceItem.voiceName}"
            }
            else -> "type=${voiceItem.voiceItemType}"
        }
    }

    // Returns null for a null locator, an href not in the reading order, or any exception from the
    // lookup, which is logged instead of thrown.
    private suspend fun findAdjacentUtteranceLocator(
        currentLocator: Locator?,
        isPrevious: Boolean,
    ): Locator? {
        if (currentLocator == null) {
            ReaderLogger.debug(TAG, "findAdjacentUtteranceLocator skipped current=null, isPrevious=$isPrevious")
            return null
        }
        // The index only gates the lookup and is logged; the search itself starts from the
        // locator.
        val resourceIndex = publication.readingOrder.indexOfFirstWithHref(currentLocator.href)
            ?: run {
                ReaderLogger.debug(
                    TAG,
                    "findAdjacentUtteranceLocator no resource href=${currentLocator.href}, isPrevious=$isPrevious",
                )
                return null
            }
        ReaderLogger.debug(
            TAG,
            "findAdjacentUtteranceLocator start resourceIndex=$resourceIndex, isPrevious=$isPrevious, current=${currentLocator.toJSON()}",
        )
        return runCatching {
            findAdjacentWithUtteranceSource(
                currentLocator = currentLocator,
                isPrevious = isPrevious,
                )
            }.onSuccess { result ->
                ReaderLogger.debug(
                    TAG,
                    "findAdjacentUtteranceLocator result hit=${result != null}, result=${result?.toJSON()}",
                )
            }.onFailure { failure ->
            ReaderLogger.error(TAG, "find adjacent utterance failed: ${failure.message}")
        }.getOrNull()
    }

    // Builds a fresh utterance source positioned at the current locator, opens it and takes
    // exactly one step in the requested direction.
    private suspend fun findAdjacentWithUtteranceSource(
        currentLocator: Locator,
        isPrevious: Boolean,
    ): Locator? {
        val source = ChunkUtteranceSourceFactory.createUtteranceSource(
            publication = publication,
            initialLocator = currentLocator,
        )
        source.open()
        val utterance = if (isPrevious) source.previous() else source.next()
        ReaderLogger.debug(
            TAG,
            "findAdjacentWithSource isPrevious=$isPrevious, current=${currentLocator.toJSON()}, result=${utterance?.locator?.toJSON()}",
        )
        return utterance?.locator
    }

    // Tears down and rebuilds the session at targetLocator, keeping play/pause: shouldAutoPlay is
    // captured from the current session before anything changes, e.g. a paused session reopens
    // paused.
    private fun reopenAtLocator(
        targetLocator: Locator,
        isPrevious: Boolean,
        reason: String,
    ) {
        val shouldAutoPlay = session?.isPlayingFlow?.value == true
        ReaderLogger.debug(
            TAG,
            "reopenAtLocator request isPrevious=$isPrevious, autoPlay=$shouldAutoPlay, reason=$reason, target=${targetLocator.toJSON()}",
        )
        restartJob?.cancel()
        // The previous pending restart is cancelled so two reopens never race.
        restartJob = scope.launch {
            if (shouldAutoPlay) {
                activePlaybackState(PlaybackState.Loading)
            }
            // The reader is moved to the target before open, so the page is already there when the
            // new session starts.
            activePrepareUtterance(targetLocator)
            activeNavigateToLocator(targetLocator)
            try {
                // open closes the current session and media session itself, so no explicit close
                // precedes it.
                open(
                    initialLocator = targetLocator,
                    autoPlay = shouldAutoPlay,
                )
                ReaderLogger.debug(
                    TAG,
                    "reopenAtLocator success isPrevious=$isPrevious, reason=$reason, target=${targetLocator.toJSON()}",
                )
            } finally {
                // 无论 open 是否成功，prepare 状态都保留到 navigator 追上目标为止。
                ReaderLogger.debug(TAG, "reopenAtLocator prepare kept until navigator catches up")
            }
        }
    }

    /**
     * 查找当前位置的相邻朗读单元，并在该位置重新打开会话。
     */
    private fun restartFromAdjacentUtterance(
        currentLocator: Locator?,
        isPrevious: Boolean,
    ) {
        // Captured before the async lookup, since the session can change state while the adjacent
        // utterance is searched.
        val shouldAutoPlay = session?.isPlayingFlow?.value == true
        ReaderLogger.debug(
            TAG,
            "restartFromAdjacentUtterance request isPrevious=$isPrevious, autoPlay=$shouldAutoPlay, current=${currentLocator?.toJSON()}",
        )
        restartJob?.cancel()
        restartJob = scope.launch {
            val targetLocator = findAdjacentUtteranceLocator(
                currentLocator = currentLocator,
                isPrevious = isPrevious,
            )
            // With no adjacent utterance the restart is dropped and the current session keeps
            // running untouched.
            if (targetLocator == null) {
                ReaderLogger.debug(
                    TAG,
                    "adjacent restart ignored, isPrevious=$isPrevious, current=${currentLocator?.toJSON()}",
                )
                return@launch
            }
            ReaderLogger.debug(
                TAG,
                "adjacent restart, isPrevious=$isPrevious, target=${targetLocator.toJSON()}",
            )
            if (shouldAutoPlay) {
                activePlaybackState(PlaybackState.Loading)
            }
            activePrepareUtterance(targetLocator)
            activeNavigateToLocator(targetLocator)
            try {
                open(
                    initialLocator = targetLocator,
                    autoPlay = shouldAutoPlay,
                )
                ReaderLogger.debug(
                    TAG,
                    "adjacent restart success, isPrevious=$isPrevious, target=${targetLocator.toJSON()}",
                )
            } finally {
                // 无论 open 是否成功，prepare 状态都保留到 navigator 追上目标为止。
                ReaderLogger.debug(TAG, "adjacent restart prepare kept until navigator catches up")
            }
        }
    }

    // A known target is reopened directly; only a null target falls back to searching the
    // utterance next to the current position.
    private fun restartFromNavigationTarget(
        currentLocator: Locator?,
        targetLocator: Locator?,
        isPrevious: Boolean,
    ) {
        if (targetLocator != null) {
            ReaderLogger.debug(
                TAG,
                "restartFromNavigationTarget direct target hit, isPrevious=$isPrevious, current=${currentLocator?.toJSON()}, target=${targetLocator.toJSON()}",
            )
            reopenAtLocator(
                targetLocator = targetLocator,
                isPrevious = isPrevious,
                reason = "packet_navigation_target",
            )
            return
        }
        restartFromAdjacentUtterance(
            currentLocator = currentLocator,
            isPrevious = isPrevious,
        )
    }

    // Waits before deciding; a new restart, close or dispose during the wait cancels this job and
    // nothing fires.
    private fun restartFromNavigationTargetDeferred(
        currentLocator: Locator?,
        targetLocator: Locator?,
        isPrevious: Boolean,
    ) {
        restartJob?.cancel()
        // The restart called below replaces restartJob and cancels this same job, but nothing runs
        // after that call, so only the newly launched job remains.
        restartJob = scope.launch {
            delay(250)
            // State and playWhenReady are read only for the log; the restart decision does not
            // depend on them.
            val state = session?.playbackStateFlow?.value
            val playWhenReady = session?.isPlayingFlow?.value
            ReaderLogger.debug(
                TAG,
                "restartFromNavigationTargetDeferred fire isPrevious=$isPrevious, state=$state, playWhenReady=$playWhenReady, current=${currentLocator?.toJSON()}, target=${targetLocator?.toJSON()}",
            )
            restartFromNavigationTarget(
                currentLocator = currentLocator,
                targetLocator = targetLocator,
                isPrevious = isPrevious,
            )
        }
    }

    companion object {
        private const val TAG = "ChunkTtsController"
    }
}
